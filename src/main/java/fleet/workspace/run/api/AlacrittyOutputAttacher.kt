/*
 * Lets a client attach to a process run in Alacritty. A saga bound to the entity forwards the
 * client's stdin to the process's stdin channel. The returned flow replays the entity's terminal
 * commands newer than lastTimestamp, in batches. An entity with no Alacritty output gives null.
 */
package fleet.workspace.run.api

import fleet.common.run.api.StdinCommand
import fleet.common.run.api.TerminalCommand
import fleet.common.run.api.output.EntityWithOutput
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.kernel.withEntities
import fleet.rpc.core.Blob
import fleet.workspace.run.impl.OutputAttacher
import fleet.workspace.run.impl.terminal.sendCommandsWithBatching

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow

/**
 * Attaches to the output of a process run in Alacritty. Stdin goes straight to the process, in
 * [pluginScope], while the entity lives and the process takes input.
 */
class AlacrittyOutputAttacher(private val pluginScope: PluginScope) : OutputAttacher {
  override suspend fun attach(
    entityWithOutput: EntityWithOutput,
    stdin: Flow<StdinCommand>,
    lastTimestamp: Long,
  ): Flow<List<TerminalCommand>>? =
    entityWithOutput.alacrittyOutputEntity?.let { alacrittyOutputEntity ->
      val processStdin = alacrittyOutputEntity.process.execProcess.stdin
      pluginScope.saga(alacrittyOutputEntity) {
        stdin.collect {
          // Chunks that arrive after the process's stdin has closed are dropped rather than sent.
          if (!processStdin.isClosedForSend) processStdin.send(Blob(it.bytes))
        }
      }
      channelFlow {
        withEntities(alacrittyOutputEntity) {
          // An untilTimestamp of Long.MAX_VALUE holds no command back, so each command is sent as
          // soon as it is read.
          sendCommandsWithBatching(
            lastTimestamp,
            MutableStateFlow(Long.MAX_VALUE),
            this@channelFlow,
            alacrittyOutputEntity.commandsFlow,
          )
        }
      }
    }
}
