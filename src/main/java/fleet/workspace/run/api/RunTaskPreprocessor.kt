/*
 * Contribution point that maps a RunTask to another RunTask; each preprocessor carries an indexed
 * TaskType and a nullable order.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Indexed
import com.jetbrains.rhizomedb.LegacyEntity
import fleet.kernel.plugins.ContributionPoint
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

@ContributionPoint
interface RunTaskPreprocessor : LegacyEntity {

  @Indexed
  var type: TaskType

  var order: Int?

  suspend fun preprocess(runTask: RunTask): RunTask
}
