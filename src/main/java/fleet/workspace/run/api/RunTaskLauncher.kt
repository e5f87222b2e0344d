/*
 * Contribution point for launching tasks: each launcher entity carries an indexed TaskType and
 * turns a RunTask into a RunOutput.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Indexed
import com.jetbrains.rhizomedb.LegacyEntity
import fleet.kernel.plugins.ContributionPoint
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

@ContributionPoint
interface RunTaskLauncher : LegacyEntity {

  @Indexed
  var type: TaskType

  suspend fun launch(runTask: RunTask): RunOutput

}
