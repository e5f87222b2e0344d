/*
 * Provides a change-scope action that sets a download run node's status to SUCCEED, writing
 * without first checking that the entity exists.
 */
package fleet.workspace.run.api.download

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus

class MarkDownloadSucceeded(private val downloadRunEntity: RunNodeEntity) : (ChangeScope) -> Unit {
  override operator fun invoke(scope: ChangeScope): Unit {
    downloadRunEntity.status = RunNodeStatus.SUCCEED
  }
}

internal fun RunNodeEntity.successEntity(): ChangeScope.() -> Unit = MarkDownloadSucceeded(this)
