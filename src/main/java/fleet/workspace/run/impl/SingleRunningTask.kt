/*
 * Suspends until a run node reaches a terminal status, lets its output processor jobs finish, then
 * runs the completion processors for the task's type and for all run configurations. The node is
 * read again on each check and log message, so the status in the log is the terminal one.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.lookup
import fleet.common.run.api.RunNodeEntity
import fleet.kernel.waitFor
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.ALL_RUN_CONFIGURATIONS
import fleet.workspace.run.api.RunTaskCompletionProcessor
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

internal class SingleRunningTask(
  override val runTask: RunTask,
  override val runNodeEntity: RunNodeEntity,
  private val outputProcessorJobs: List<Job>,
) : RunningTask {

  override suspend fun waitForTaskAndComplete() {
    if (logger.isDebugEnabled) logger.debug("Waiting for ${runNodeEntity.title}")
    waitFor { runNodeEntity.status.terminal }

    if (logger.isDebugEnabled) logger.debug("${runNodeEntity.title} has been finished with ${runNodeEntity.status}")
    // The check only decides whether to log the wait; joining jobs that are already complete
    // returns at once.
    if (outputProcessorJobs.any { it.isActive }) {
      if (logger.isDebugEnabled) logger.debug("Waiting for output processors of ${runNodeEntity.title} to complete")
      outputProcessorJobs.joinAll()
    }

    // Processors registered for this task type run first, then the ones registered for all run configurations
    val processors = lookup(RunTaskCompletionProcessor::type, runTask.type).sortedBy { it.order ?: 0 } + lookup(
      RunTaskCompletionProcessor::type, ALL_RUN_CONFIGURATIONS).sortedBy { it.order ?: 0 }
    // Nodes with a null order sort as 0, so orders null, -1 and 2 run as -1, null, 2 within each
    // group. Processors run one after another, and an exception from one ends the loop before the
    // rest.
    for (processor in processors) {
      if (logger.isDebugEnabled) logger.debug("Running $processor for ${runTask.type} ${runNodeEntity}")
      processor.process(runTask, runNodeEntity)
    }
  }
}
