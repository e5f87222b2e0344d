/*
 * Turns an entity's standard output history into a flow of batched terminal commands, and returns
 * null when the entity has no standard output entity.
 */
package fleet.workspace.run.api

import fleet.common.run.api.StdinCommand
import fleet.common.run.api.TerminalCommand
import fleet.common.run.api.output.EntityWithOutput
import fleet.kernel.withEntities
import fleet.workspace.run.impl.OutputAttacher
import fleet.workspace.run.impl.terminal.sendCommandsWithBatching

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow

internal object StandardOutputAttacher : OutputAttacher {
  override suspend fun attach(
    entityWithOutput: EntityWithOutput,
    stdin: Flow<StdinCommand>,
    lastTimestamp: Long,
  ): Flow<List<TerminalCommand>>? =
    entityWithOutput.standardOutputEntity?.let { standardOutputEntity ->
      channelFlow {
        withEntities(standardOutputEntity) {
          // Batching starts from lastTimestamp and sends into this channelFlow, with a new state
          // flow fixed at Long.MAX_VALUE as the second argument; stdin is never read.
          sendCommandsWithBatching(
            lastTimestamp,
            MutableStateFlow(Long.MAX_VALUE),
            this@channelFlow,
            standardOutputEntity.historyFlow,
          )
        }
      }
    }
}
