package fleet.workspace.run.impl

import fleet.common.run.api.RunNodeEntity
import fleet.protocol.run.RunTask

/**
 * A launched task with its run node.
 */
interface RunningTask {
  val runTask: RunTask
  val runNodeEntity: RunNodeEntity

  /**
   * Suspends until the node ends and whatever must follow it is done.
   */
  suspend fun waitForTaskAndComplete()
}
