/*
 * Provides the action returned by cancelledEntity. Inside a change scope it marks the run node
 * FAILED if the entity still exists, so a cancellation is recorded with the same status as a
 * failure.
 */
package fleet.workspace.run.api.download

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus

class MarkFailedIfExists(private val downloadRunEntity: RunNodeEntity) : (ChangeScope) -> Unit {
  override operator fun invoke(scope: ChangeScope): Unit {
    downloadRunEntity.takeIf { it.exists() }?.run {
      status = RunNodeStatus.FAILED
    }
  }
}

internal fun RunNodeEntity.cancelledEntity(): ChangeScope.() -> Unit = MarkFailedIfExists(this)
