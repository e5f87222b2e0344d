package fleet.workspace.run.impl.terminal

import fleet.common.run.api.TerminalCommand

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

/**
 * Sends the commands of [flow] after [lastTimestamp] to [channel]. A command waits until
 * [untilTimestamp] reaches its timestamp. Commands that come while the channel is busy are sent
 * together as one batch.
 */
suspend fun sendCommandsWithBatching(
  lastTimestamp: Long,
  untilTimestamp: MutableStateFlow<Long>,
  channel: SendChannel<List<TerminalCommand>>,
  flow: Flow<TerminalCommand>,
): Unit = coroutineScope {
  val pending = produce(capacity = Channel.UNLIMITED) {
    flow.filter { it.timestamp > lastTimestamp }.collect { command ->
      untilTimestamp.first { it >= command.timestamp }
      send(command)
    }
  }
  for (command in pending) {
    val batch = mutableListOf(command)
    while (true) batch += pending.tryReceive().getOrNull() ?: break
    channel.send(batch)
  }
}
