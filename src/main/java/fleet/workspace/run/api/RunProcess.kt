package fleet.workspace.run.api

import fleet.api.FileAddress
import fleet.api.exitCode
import fleet.common.run.api.ProcessInfoEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.waitFor
import kotlinx.coroutines.CoroutineScope

/**
 * Runs [program] on the host of [workingDir] under a new RUNNING run node, with a ProcessInfoEntity
 * holding its pid. The node ends SUCCEED on exit code 0 and FAILED on any other; setting it to
 * STOPPED destroys the process.
 */
suspend fun runProcess(
  title: String,
  program: String,
  args: List<String>,
  workingDir: FileAddress,
  environment: Map<String, String>,
  pty: Boolean,
  scope: CoroutineScope,
): RunOutput {
  val host = Host.lookup(workingDir.hostId) ?: error("cannot find host for $workingDir")
  val process = host.exec.execute(program, args, workingDir.path, environment, pty)

  // Both entities are created in one change, so a ProcessInfoEntity never exists without its node.
  val (runNode, processInfo) = change {
    val runNode = RunNodeEntity(title)
    runNode to ProcessInfoEntity(
      pid = process.pid!!,
      runNodeEntity = runNode,
      program = program,
      args = args,
      workingDir = workingDir
    )
  }

  scope.saga(runNode) {
    waitFor { runNode.status.terminal }
    if (runNode.status == RunNodeStatus.STOPPED) process.destroy()
  }

  // A stopped node stays STOPPED whatever the exit code.
  scope.saga(processInfo) {
    val exitCode = process.exitStatus.await().exitCode
    change {
      processInfo.exitCode = exitCode
      if (runNode.status == RunNodeStatus.RUNNING) {
        runNode.status = if (exitCode == 0) RunNodeStatus.SUCCEED else RunNodeStatus.FAILED
      }
    }
  }
  return RunOutput(runNode, process)
}
