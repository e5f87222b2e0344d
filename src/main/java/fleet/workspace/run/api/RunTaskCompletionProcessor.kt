package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Indexed
import com.jetbrains.rhizomedb.LegacyEntity
import fleet.common.run.api.RunNodeEntity
import fleet.kernel.plugins.ContributionPoint
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

/**
 * Contribution point whose entities run once a task's node has ended and its output processors are done.
 */
@ContributionPoint
interface RunTaskCompletionProcessor : LegacyEntity {

  @Indexed
  var type: TaskType

  /**
   * Nullable, so a processor may leave order unset and readers must handle null.
   */
  var order: Int?

  suspend fun process(runTask: RunTask, runNodeEntity: RunNodeEntity)
}
