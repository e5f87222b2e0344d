/*
 * Provides a change-scope action that marks a download run node FAILED, and does nothing if the
 * entity no longer exists. failedEntity returns it as a ChangeScope receiver lambda.
 */
package fleet.workspace.run.api.download

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus

class MarkDownloadFailed(private val downloadRunEntity: RunNodeEntity) : (ChangeScope) -> Unit {
  override operator fun invoke(scope: ChangeScope): Unit {
    downloadRunEntity.takeIf { it.exists() }?.run {
      status = RunNodeStatus.FAILED
    }
  }
}

internal fun RunNodeEntity.failedEntity(): ChangeScope.() -> Unit = MarkDownloadFailed(this)
