package fleet.workspace.run.impl.terminal

import fleet.api.exec.ExecApiProcess
import fleet.api.exec.Line
import fleet.common.run.api.TerminalCommand
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.rpc.core.Blob
import fleet.workspace.run.api.AlacrittyOutputEntity
import fleet.workspace.run.api.PtyOutputEntity
import fleet.workspace.run.api.TerminalOutputEntity
import fleet.workspace.run.api.terminalLines

import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * Shows the output of each process run in a pseudo terminal, and passes the input sent to its
 * entity on to the process.
 */
suspend fun startTerminalWorker() {
  each(PtyOutputEntity::class).launchOnEach { ptyOutputEntity ->
    val process = ptyOutputEntity.execApiProcess
    launch {
      // A null chunk ends the input; input that comes after the process has ended is dropped.
      for (bytes in ptyOutputEntity.input) {
        if (bytes == null || process.stdin.isClosedForSend) break
        process.stdin.send(Blob(bytes))
      }
      process.stdin.close()
    }
    ptyOutputEntity.showOutput(process, ptyOutputEntity.initialDisplayHeight ?: DEFAULT_SCREEN_LINES)
  }
}

/**
 * Shows the output of each process run in Alacritty. Its input reaches the process through
 * AlacrittyOutputAttacher.
 */
suspend fun startAlacrittyWorker() {
  each(AlacrittyOutputEntity::class).launchOnEach { alacrittyOutputEntity ->
    alacrittyOutputEntity.showOutput(alacrittyOutputEntity.process.execProcess, DEFAULT_SCREEN_LINES)
  }
}

/**
 * Stdout and stderr both go to the terminal. Each line gets the next sequence number of this
 * entity, counted from 1; the screen holds the last [screenLines] lines.
 */
private suspend fun TerminalOutputEntity.showOutput(process: ExecApiProcess, screenLines: Int) {
  var sequenceNumber = 0L
  val screen = ArrayDeque<Line>()
  merge(process.stdout.consumeAsFlow(), process.stderr.consumeAsFlow()).collect { blob ->
    // A carriage return only moves the cursor back, so it is dropped.
    terminalLines(blob.bytes.decodeToString().replace("\r", ""), 0).forEach { line ->
      sequenceNumber++
      commandsFlow.emit(TerminalCommand.AppendHistory(line, sequenceNumber, sequenceNumber))
      screen.addLast(line)
      if (screen.size > screenLines) screen.removeFirst()
    }
    screenFlow.emit(screen.toList())
  }
}

// The height Alacritty processes are started with.
internal const val DEFAULT_SCREEN_LINES = 30
