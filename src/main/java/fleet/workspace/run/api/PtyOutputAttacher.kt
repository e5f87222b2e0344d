/*
 * Lets a client attach to a process run in a pseudo terminal. The client's stdin is copied into
 * the entity's input channel, which the terminal worker passes on to the process. The returned
 * flow replays the entity's terminal commands newer than lastTimestamp, in batches. An entity with
 * no pty output gives null.
 */
package fleet.workspace.run.api

import fleet.common.run.api.StdinCommand
import fleet.common.run.api.TerminalCommand
import fleet.common.run.api.output.EntityWithOutput
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.kernel.withEntities
import fleet.workspace.run.impl.OutputAttacher
import fleet.workspace.run.impl.terminal.sendCommandsWithBatching

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow

/**
 * Attaches to the output of a process run in a pseudo terminal. Stdin goes to the entity's input,
 * in [pluginScope], while the entity lives.
 */
class PtyOutputAttacher(private val pluginScope: PluginScope) : OutputAttacher {
  override suspend fun attach(
    entityWithOutput: EntityWithOutput,
    stdin: Flow<StdinCommand>,
    lastTimestamp: Long,
  ): Flow<List<TerminalCommand>>? =
    entityWithOutput.ptyOutputEntity?.let { ptyOutputEntity ->
      pluginScope.saga(ptyOutputEntity) {
        stdin.collect {
          // No null chunk is sent when the client's stdin ends, so the entity's input stays open
          // for a later attach.
          ptyOutputEntity.input.send(it.bytes)
        }
      }
      channelFlow {
        withEntities(ptyOutputEntity) {
          // Long.MAX_VALUE holds no command back.
          sendCommandsWithBatching(
            lastTimestamp,
            MutableStateFlow(Long.MAX_VALUE),
            this@channelFlow,
            ptyOutputEntity.commandsFlow,
          )
        }
      }
    }
}
