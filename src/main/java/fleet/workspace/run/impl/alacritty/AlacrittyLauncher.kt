/*
 * Launches a command-line run task inside an Alacritty terminal on the task's host and tracks it
 * as a run node. The launch method decodes the task, waits for the host and its AlacrittyApi, and
 * starts the process. It then records the node and process info in one change and starts two
 * sagas: one destroys the process when the node is stopped, the other stores the exit status.
 * createAlacrittyLauncher registers the launcher for Alacritty tasks.
 */
package fleet.workspace.run.impl.alacritty

import fleet.api.EnvironmentOpts
import fleet.api.ExitStatus
import fleet.api.exec.ExecApiProcess
import fleet.api.exitCode
import fleet.api.isUnix
import fleet.common.run.api.ProcessInfoEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.topology.Host
import fleet.common.topology.api
import fleet.common.topology.service
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.saga
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.protocol.run.AlacrittyApi
import fleet.protocol.run.AlacrittyProcess
import fleet.protocol.run.AlacrittyTask
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.Hacks
import fleet.protocol.run.RunTask
import fleet.protocol.run.TerminalDimensions
import fleet.protocol.run.execAlacritty
import fleet.rpc.client.durable
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.impl.RunWorkspacePlugin
import fleet.workspace.run.impl.terminal.DEFAULT_SCREEN_LINES

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.decodeFromJsonElement

interface AlacrittyLauncher : RunTaskLauncher {

  override suspend fun launch(runTask: RunTask): RunOutput {
    // Decoding ignores unknown keys, so extra fields in the task JSON do not make it fail.
    val decodedTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<CommandLineTask>(runTask.task)
    // Retries the host lookup for up to 10_000 ms; if it stays null, error throws and no process
    // is started.
    val host = waitForNotNullWithTimeoutOrNull(10_000) { Host.lookup(runTask.workingDir.hostId) }
               ?: error("cannot find host for ${runTask.workingDir}")
    val api = (host.service(AlacrittyApi)?.api ?: error("host ${host.hostId} does not have AlacrittyApi")) as AlacrittyApi
    // Map plus pair replaces existing keys, so on Unix hosts TERM and COLORTERM override any
    // values given in runTask.environment.
    val hostOSEnvVars = when (host.os.isUnix) {
      true -> runTask.environment + ("TERM" to "xterm-256color") + ("COLORTERM" to "truecolor")
      false -> runTask.environment
    }
    // The terminal starts at 80 columns by DEFAULT_SCREEN_LINES lines, and PROGRAM and HOST_ID
    // override same-named keys in runTask.meta.
    val process = durable {
      api.execAlacritty(program = decodedTask.program,
                        args = decodedTask.args,
                        workingDirectory = runTask.workingDir.path,
                        environmentOpts = EnvironmentOpts.Merge(additionalEnvironment = hostOSEnvVars),
                        terminalDimensions = TerminalDimensions(
                          columns = 80,
                          lines = DEFAULT_SCREEN_LINES,
                        ),
                        terminalSpawnMetadata = runTask.meta + mapOf(
                          "PROGRAM" to decodedTask.program,
                          "HOST_ID" to host.hostId.uid.id
                        ),
                        Hacks(isMarine = runTask.meta.containsKey("IS_MARINE_TASK")))
    }

    // Both entities are created in one change, so ProcessInfoEntity can point at the new runNode.
    val (runNode, processInfo) = change {
      val runNode = RunNodeEntity(runTask.title)
      runNode to ProcessInfoEntity(
        pid = process.pid,
        runNodeEntity = runNode,
        program = decodedTask.program,
        args = decodedTask.args,
        workingDir = runTask.workingDir
      )
    }

    val pluginScope = findPluginScope(RunWorkspacePlugin)

    // use closes the process when this block ends. STOPPED destroys it, and any other terminal
    // status suspends until the saga is cancelled.
    pluginScope.saga(runNode) {
      process.use {
        waitFor { runNode.status.terminal }
        when (runNode.status) {
          RunNodeStatus.STOPPED -> process.destroy(true)
          else -> awaitCancellation()
        }
      }
    }

    // Exit code 0 maps to SUCCEED and any other code to FAILED; a stopped node stays STOPPED.
    // Setting this terminal status also releases the waitFor in the saga above.
    pluginScope.saga(processInfo) {
      val exitStatus = process.awaitTermination()
      change {
        processInfo.exitCode = exitStatus.exitCode
        if (runNode.status == RunNodeStatus.RUNNING) runNode.status =
          when (exitStatus.exitCode) {
            0 -> RunNodeStatus.SUCCEED
            else -> RunNodeStatus.FAILED
          }
      }
    }

    // The returned stub has no pid, fresh channels and an exit code of 0 that is already complete;
    // the real process is passed as the third argument.
    val stubProcess = ExecApiProcess(null, Channel(), Channel(), Channel(), Channel(), CompletableDeferred(ExitStatus.ExitCode(0)), false)
    return RunOutput(runNode, stubProcess, process)
  }
}

/**
 * Contributes AlacrittyLauncher for tasks whose type is AlacrittyTask.TYPE.
 */
fun ContributionScope.createAlacrittyLauncher() {
  new(AlacrittyLauncher::class) {
    type = AlacrittyTask.TYPE
  }
}
