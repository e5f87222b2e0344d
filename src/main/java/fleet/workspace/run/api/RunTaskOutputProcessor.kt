/*
 * Contribution point for output processors. Each one has an indexed TaskType and an optional
 * order, and it maps a task and its previous RunOutput to an OutputProcessingResult.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Indexed
import com.jetbrains.rhizomedb.LegacyEntity
import fleet.kernel.plugins.ContributionPoint
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

@ContributionPoint
interface RunTaskOutputProcessor : LegacyEntity {

  @Indexed
  var type: TaskType

  var order: Int?

  suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult
}
