/*
 * Suspends until the sequential run node's status is terminal, with debug logging around the wait.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.SequentialRunNodeEntity
import fleet.kernel.waitFor
import fleet.protocol.run.RunTask

class SequentialRunningTask(override val runTask: RunTask,
                            override val runNodeEntity: SequentialRunNodeEntity) : RunningTask {
  override suspend fun waitForTaskAndComplete() {
    if (logger.isDebugEnabled) logger.debug("Waiting for ${runNodeEntity.title}")
    // Any terminal status counts as completion, and the status is only logged, not returned.
    waitFor {
      runNodeEntity.status.terminal
    }
    if (logger.isDebugEnabled) logger.debug("${runNodeEntity.title} has been finished with ${runNodeEntity.status}")
  }
}
