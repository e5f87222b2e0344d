// Part of the host stand-in: processes of a host (ProcessBuilder; a PTY request runs with plain pipes) and terminal lines.
package fleet.api.exec

import fleet.api.ExitStatus
import fleet.api.ProtocolPath
import fleet.rpc.core.Blob
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread

/** A process as its channels: stdin goes to it, stdout and stderr come from it, [exitStatus] completes when it ends. */
class ExecApiProcess(
  val pid: Long?,
  val stdin: SendChannel<Blob>,
  val stdout: ReceiveChannel<Blob>,
  val stderr: ReceiveChannel<Blob>,
  val resize: SendChannel<Pair<Int, Int>>,
  val exitStatus: Deferred<ExitStatus>,
  val pty: Boolean,
  private val kill: () -> Unit = {},
) {
  /** A process that is only its output: whoever holds the channels writes it. */
  constructor(stdout: Channel<Blob>, stderr: Channel<Blob>) :
    this(null, Channel(), stdout, stderr, Channel(), CompletableDeferred(), false)

  /** Ends input and output. */
  fun close() {
    stdin.close()
    (stdout as? SendChannel<*>)?.close()
    (stderr as? SendChannel<*>)?.close()
  }

  fun destroy() {
    kill()
    close()
  }
}

data class ProcessInfo(val pid: Long, val cwd: String)

/** Runs processes on this machine. */
class ExecApi {
  fun execute(program: String, args: List<String>, workingDir: ProtocolPath, environment: Map<String, String>, pty: Boolean): ExecApiProcess {
    val builder = ProcessBuilder(listOf(program) + args).directory(java.io.File(workingDir.path)).redirectErrorStream(pty)
    builder.environment().putAll(environment)
    val process = builder.start()
    val stdin = Channel<Blob>(Channel.UNLIMITED)
    val stdout = Channel<Blob>(Channel.UNLIMITED)
    val stderr = Channel<Blob>(Channel.UNLIMITED)
    val exit = CompletableDeferred<ExitStatus>()
    val pumps = listOf(pump(process.inputStream, stdout), pump(process.errorStream, stderr))
    CoroutineScope(Dispatchers.IO).launch {
      process.outputStream.use { out ->
        for (blob in stdin) {
          out.write(blob.bytes)
          out.flush()
        }
      }
    }
    thread(isDaemon = true) {
      val code = process.waitFor()
      pumps.forEach(Thread::join)
      stdin.close()
      exit.complete(ExitStatus.ExitCode(code))
    }
    return ExecApiProcess(process.pid(), stdin, stdout, stderr, Channel(Channel.CONFLATED), exit, pty) { process.destroy() }
  }

  /** The live process [pid], with its working directory. */
  fun getProcessInfo(pid: Long): ProcessInfo? =
    if (ProcessHandle.of(pid).map { it.isAlive }.orElse(false)) ProcessInfo(pid, Files.readSymbolicLink(Path.of("/proc/$pid/cwd")).toString())
    else null

  private fun pump(input: InputStream, output: Channel<Blob>): Thread = thread(isDaemon = true) {
    val buffer = ByteArray(8192)
    input.use {
      while (true) {
        val n = it.read(buffer)
        if (n < 0) break
        output.trySend(Blob(buffer.copyOf(n)))
      }
    }
    output.close()
  }
}

sealed class TerminalColor {
  data class Indexed(val index: Int) : TerminalColor()
}

data class LineChunk(val text: String, val fgColor: TerminalColor, val bgColor: TerminalColor, val bold: Int)

data class Line(val chunks: List<LineChunk>, val eol: Boolean)
