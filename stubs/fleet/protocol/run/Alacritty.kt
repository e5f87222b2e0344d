// Part of the host stand-in: the terminal emulator program; here it runs the program with pipes.
package fleet.protocol.run

import fleet.api.EnvironmentOpts
import fleet.api.ExitStatus
import fleet.api.ProtocolPath
import fleet.api.exec.ExecApi
import fleet.api.exec.ExecApiProcess
import fleet.rpc.RemoteApiDescriptor

class AlacrittyApi(val exec: ExecApi) {
  companion object : RemoteApiDescriptor<AlacrittyApi>
}

data class TerminalDimensions(val columns: Int, val lines: Int)

data class Hacks(val isMarine: Boolean)

/** A program in the terminal emulator; [execProcess] is its input, output and exit. */
class AlacrittyProcess(val execProcess: ExecApiProcess) : AutoCloseable {
  val pid: Long get() = execProcess.pid!!

  fun destroy(force: Boolean) = execProcess.destroy()

  suspend fun awaitTermination(): ExitStatus = execProcess.exitStatus.await()

  override fun close() = execProcess.destroy()
}

fun AlacrittyApi.execAlacritty(
  program: String,
  args: List<String>,
  workingDirectory: ProtocolPath,
  environmentOpts: EnvironmentOpts,
  terminalDimensions: TerminalDimensions,
  terminalSpawnMetadata: Map<String, String>,
  hacks: Hacks,
): AlacrittyProcess {
  val environment = when (environmentOpts) {
    is EnvironmentOpts.Merge -> environmentOpts.additionalEnvironment
  }
  return AlacrittyProcess(exec.execute(program, args, workingDirectory, environment, pty = true))
}
