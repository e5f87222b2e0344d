/*
 * Launches a run task from its command-line configuration. A blank program yields a dead output
 * that carries a message. Otherwise the process starts in the RunWorkspacePlugin scope with the
 * task's title, arguments, working directory, environment and pty flag.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.configuration
import fleet.kernel.change
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.shared
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.DeadRunOutput
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess

/** [RunTaskLauncher] that uses the [CommandLineTask] settings to determine which process to launch.
 */
interface CommandLineLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    val commandLineTask: CommandLineTask =
      runTask.configuration<CommandLineTask>()
    // isBlank also covers whitespace-only programs such as "  ", so no launch is tried for them.
    return if (commandLineTask.program.isBlank()) {
      change {
        shared {
          DeadRunOutput(runTask.title, "No program specified.\n")
        }
      }
    }
    else {
      val scope = findPluginScope(RunWorkspacePlugin)
      runProcess(runTask.title,
                 commandLineTask.program,
                 commandLineTask.args,
                 runTask.workingDir,
                 runTask.environment,
                 commandLineTask.pty,
                 scope = scope)
    }
  }
}
