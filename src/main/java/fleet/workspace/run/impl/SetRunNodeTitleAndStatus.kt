/*
 * Initializer for a new sequential run node: it takes the title from the run task and starts the
 * node as RUNNING.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.SequentialRunNodeEntity
import fleet.protocol.run.RunTask

internal class SetRunNodeTitleAndStatus(private val runTask: RunTask) : Function1<SequentialRunNodeEntity, Unit> {
  override fun invoke(newShared: SequentialRunNodeEntity) {
    newShared.title = runTask.title
    newShared.status = RunNodeStatus.RUNNING
  }
}
