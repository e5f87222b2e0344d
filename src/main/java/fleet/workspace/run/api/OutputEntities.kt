/*
 * Creates the output entities that attach a run's output to an EntityWithOutput, and feeds plain
 * text into the standard-output entity. Text is split into terminal lines. Each line takes the
 * next value of the entity's counter as its sequence number and is emitted as an AppendHistory
 * command on the history flow. The PTY and Alacritty entities each get a screen flow that keeps
 * only the latest value, plus a commands flow. The PTY entity also holds an input channel, which
 * is closed, and its process destroyed, when the entity is disposed. Each getter finds its entity
 * by the entityWithOutput reference.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.lookupOne

import fleet.api.exec.ExecApiProcess
import fleet.api.exec.Line
import fleet.api.exec.LineChunk
import fleet.api.exec.TerminalColor
import fleet.common.currentWorkspace
import fleet.common.run.api.TerminalCommand
import fleet.common.run.api.output.EntityWithOutput
import fleet.common.run.impl.OutputBufferLines
import fleet.common.settings.querySettingKeyOnHost
import fleet.kernel.saga
import fleet.kernel.plugins.onDispose
import fleet.protocol.run.AlacrittyProcess
import fleet.util.AtomicRef
import fleet.util.incrementAndGet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow

fun StandardOutputEntity.appendStdout(message: String) {
  // Stdout passes color index 0 and stderr passes ANSI_RED (1); both get the ANSI_WHITE (15)
  // background in terminalLines.
  appendString(this, message, 0)
}

fun StandardOutputEntity.appendStderr(message: String) {
  appendString(this, message, ANSI_RED)
}

fun StandardOutputEntity.appendLines(lines: List<Line>) {
  lines.forEach { line ->
    appendLine(this, line)
  }
}

private fun appendLine(stdout: StandardOutputEntity, line: Line) {
  // The counter is stored on the entity, so numbering continues across calls: starting from 0, two
  // appended lines get 1 and then 2.
  val sequenceNumber = stdout.commandCounter.incrementAndGet()
  // With DROP_OLDEST and a replay buffer, tryEmit does not suspend and drops the oldest entry
  // instead. A false result therefore means the flow was built another way, and check throws
  // IllegalStateException.
  check(stdout.historyFlow.tryEmit(TerminalCommand.AppendHistory(line, sequenceNumber, sequenceNumber))) {
    "$stdout: cannot emit value to historyFlow, please check how historyFlow has been created"
  }
}

private fun appendString(stdout: StandardOutputEntity, message: String, fgColor: Int) {
  terminalLines(message, fgColor).forEach { line ->
    appendLine(stdout, line)
  }
}

internal fun terminalLines(message: String, fgColor: Int): List<Line> {
  // Splitting "a\nb" gives two lines; an empty message still gives one empty line, so one entry is
  // always appended. Every piece but the last was followed by a line break, so it ends its line.
  val lines = message.lines()
  return lines.mapIndexed { lineNumber, line ->
    Line(
      chunks = listOf(
        LineChunk(line,
                  fgColor = TerminalColor.Indexed(fgColor),
                  bgColor = TerminalColor.Indexed(ANSI_WHITE),
                  bold = 0),
      ),
      eol = lineNumber != lines.size - 1,
    )
  }
}

val EntityWithOutput.standardOutputEntity: StandardOutputEntity?
  get() = lookupOne(StandardOutputEntity::entityWithOutput, this)

fun ChangeScope.StandardOutputEntity(entityWithOutput: EntityWithOutput): StandardOutputEntity =
  new(StandardOutputEntity::class) {
    this.entityWithOutput = entityWithOutput
    // Starting at 0 gives the first appended line sequence number 1.
    commandCounter = AtomicRef(0L)
    historyFlow = createTerminalCommandsFlow()
  }

fun ChangeScope.PtyOutputEntity(
  execApiProcess: ExecApiProcess,
  parent: EntityWithOutput,
  scope: CoroutineScope,
  initialDisplayWidth: Int? = null,
  initialDisplayHeight: Int? = null,
) : PtyOutputEntity  {
  // Capacity is DEFAULT_INPUT_SIZE (1024) elements; the element type allows null.
  val input = Channel<ByteArray?>(DEFAULT_INPUT_SIZE)
  val ptyOutputEntity = new(PtyOutputEntity::class) {
    entityWithOutput = parent
    this.execApiProcess = execApiProcess
    // Replay of 1 with DROP_OLDEST keeps only the newest screen, so a late subscriber gets it at
    // once and emitting never suspends.
    screenFlow = MutableSharedFlow(replay = 1,
                                   onBufferOverflow = BufferOverflow.DROP_OLDEST)
    commandsFlow = createTerminalCommandsFlow()
    this.input = input
    this.initialDisplayHeight = initialDisplayHeight
    this.initialDisplayWidth = initialDisplayWidth
  }
  // On dispose, closing input makes later sends fail, and the process is destroyed in a saga
  // launched on the same scope.
  ptyOutputEntity.onDispose(scope) {
    input.close()
    scope.saga {
      execApiProcess.destroy()
    }
  }
  return ptyOutputEntity
}

val EntityWithOutput.ptyOutputEntity: PtyOutputEntity?
  get() = lookupOne(PtyOutputEntity::entityWithOutput, this)

/**
 * Kotlin compiles the property getter above to a JVM method also named getPtyOutputEntity with the
 * same receiver, so this function needs a different JVM name.
 */
@JvmName("findPtyOutputEntity")
fun EntityWithOutput.getPtyOutputEntity(): PtyOutputEntity? = ptyOutputEntity


fun ChangeScope.AlacrittyOutputEntity(
  alacrittyProcess: AlacrittyProcess,
  parent: EntityWithOutput,
): AlacrittyOutputEntity = new(AlacrittyOutputEntity::class) {
  entityWithOutput = parent
  process = alacrittyProcess
  screenFlow = MutableSharedFlow(replay = 1,
                                 onBufferOverflow = BufferOverflow.DROP_OLDEST)
  commandsFlow = createTerminalCommandsFlow()
}

val EntityWithOutput.alacrittyOutputEntity: AlacrittyOutputEntity?
  get() = lookupOne(AlacrittyOutputEntity::entityWithOutput, this)

private const val DEFAULT_INPUT_SIZE = 1024

private const val ANSI_RED = 1

private const val ANSI_WHITE = 15

// Replay size comes from the output buffer setting of the current workspace host, or its default.
internal fun <T: TerminalCommand> createTerminalCommandsFlow() : MutableSharedFlow<T> {
  val bufferLines: Int = currentWorkspace()?.workspaceHostId?.let { hostId ->
    querySettingKeyOnHost(hostId, OutputBufferLines)
  } ?: OutputBufferLines.defaultValue
  // A late subscriber receives the last bufferLines commands; with 1000, the 1001st emit drops the
  // first one.
  return MutableSharedFlow(replay = bufferLines,
                           onBufferOverflow = BufferOverflow.DROP_OLDEST)
}
