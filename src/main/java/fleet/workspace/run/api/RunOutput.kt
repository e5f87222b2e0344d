package fleet.workspace.run.api

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.exec.ExecApiProcess
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.protocol.run.AlacrittyProcess
import fleet.rpc.core.Blob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * What a launcher started: the run node and the process whose output it shows. An Alacritty launch
 * also carries its terminal process.
 */
class RunOutput(
  val runNodeEntity: RunNodeEntity,
  val execApiProcess: ExecApiProcess,
  val alacrittyProcess: AlacrittyProcess? = null,
)

/**
 * A run node that has already failed, with [message] as its whole output.
 */
fun ChangeScope.DeadRunOutput(title: String, message: String): RunOutput {
  val stdout = Channel<Blob>(1)
  stdout.trySend(Blob(message.encodeToByteArray()))
  // Closed at once: the message stays readable, nothing more comes.
  val process = ExecApiProcess(stdout, Channel()).apply { close() }
  return RunOutput(RunNodeEntity(title).apply { status = RunNodeStatus.FAILED }, process)
}

/**
 * The same output, with each chunk sent to its stdin handed to [observer] before it reaches the
 * process. Closing the new stdin closes the process's one.
 */
fun RunOutput.withStdinObserver(scope: CoroutineScope, observer: suspend (Blob) -> Unit): RunOutput {
  val process = execApiProcess
  val stdin = Channel<Blob>(Channel.UNLIMITED)
  scope.launch {
    for (blob in stdin) {
      observer(blob)
      process.stdin.send(blob)
    }
    process.stdin.close()
  }
  val observed = ExecApiProcess(process.pid, stdin, process.stdout, process.stderr, process.resize, process.exitStatus, process.pty, process::destroy)
  return RunOutput(runNodeEntity, observed, alacrittyProcess)
}
