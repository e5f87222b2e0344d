/*
 * For verbose process-info tasks, this keeps the process's working directory current as the user
 * types. Each stdin blob that contains \n or \r sends a signal through a rendezvous channel to a
 * saga. The saga debounces the signals by 500 ms, asks the task's host for the process by pid, and
 * writes its cwd into the process info entity. In every other case the previous output passes
 * through unchanged.
 */
package fleet.workspace.run.impl.processInfo

import fleet.common.run.api.getProcessInfoEntity
import fleet.common.run.impl.isVerboseProcessInfoRequired
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.saga
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.OutputProcessingResult
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.withStdinObserver
import fleet.workspace.run.impl.RunWorkspacePlugin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.debounce

interface ProcessInfoPostProcessor : RunTaskOutputProcessor {
  override suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult {
    val runNodeEntity = previousOutput.runNodeEntity

    val processInfoEntity = runNodeEntity.getProcessInfoEntity()
    val pid = processInfoEntity?.pid

    // This needs verbose mode, a known pid and an open stdin; otherwise no observer or saga is
    // started.
    val processedOutput = if (runTask.isVerboseProcessInfoRequired() && pid != null && !previousOutput.execApiProcess.stdin.isClosedForSend) {
      val requestUpdate = Channel<Unit>(Channel.RENDEZVOUS)

      val pluginScope = findPluginScope(RunWorkspacePlugin)
      // Refresh the process working directory once input settles after a line break
      saga(pluginScope, runNodeEntity) {
        requestUpdate.consumeAsFlow().debounce(500).collect {
          // An unknown host or process skips this signal, and later signals try again.
          val process = Host.lookup(runTask.workingDir.hostId)?.exec?.getProcessInfo(pid) ?: return@collect
          change { processInfoEntity.cwd = process.cwd }
        }
      }

      previousOutput.withStdinObserver(pluginScope) { blob ->
        if (blob.bytes.any { it == '\n'.code.toByte() || it == '\r'.code.toByte() }) {
          requestUpdate.send(Unit)
        }
      }
    }
    else {
      previousOutput
    }
    return OutputProcessingResult(processedOutput)
  }
}
