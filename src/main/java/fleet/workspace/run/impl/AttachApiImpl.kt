package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.byEntityType
import fleet.common.run.api.AttachApi
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.SequentialRunNodeEntity
import fleet.common.run.api.StdinCommand
import fleet.common.run.api.TerminalCommand
import fleet.common.run.api.output.EntityWithOutput
import fleet.kernel.byUidOrNull
import fleet.kernel.saga
import fleet.kernel.tryWithEntities
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNullWithTimeout
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.util.UID
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.receiveAsFlow

class AttachApiImpl(private val pluginScope: PluginScope) : AttachApi {

  override suspend fun attach(
    entityWithOutput: UID,
    stdin: Flow<StdinCommand>,
    lastTimestamp: Long,
  ): Flow<List<TerminalCommand>> =
    channelFlow {
      // Waits up to 3 seconds for the entity with this UID to exist before attaching.
      val outputHolderEntity: EntityWithOutput = waitForNotNullWithTimeout(3_000) { entityWithOutput.byUidOrNull() }
      tryWithEntities(outputHolderEntity) {
        val flow = receiveAsFlowStdin(outputHolderEntity, stdin)
        attach(outputHolderEntity, flow, lastTimestamp).collect {
          send(it)
        }
      }
    }

  private suspend fun receiveAsFlowStdin(outputHolderEntity: EntityWithOutput, stdin: Flow<StdinCommand>): Flow<StdinCommand> {
    // A rendezvous channel, so each command waits for a reader.
    val channel = Channel<StdinCommand>()
    // Stdin is forwarded inside a saga tied to the entity, and the channel is closed when stdin
    // ends or fails, which also ends the returned flow.
    pluginScope.saga(outputHolderEntity) {
      coroutineScope {
        try {
          stdin.collect {
            channel.send(it)
          }
        }
        finally {
          channel.close()
        }
      }
    }
    // Each command reaches only one collector, even when several nodes of a sequential run attach
    // to this flow.
    return channel.receiveAsFlow()
  }

  /**
   * A sequential run is attached node by node as its nodes appear; any other entity is offered to the
   * registered attachers by descending priority, and a stopped run node without output yields an empty flow.
   */
  private suspend fun attach(
    entityWithOutput: EntityWithOutput,
    stdin: Flow<StdinCommand>,
    lastTimestamp: Long,
  ): Flow<List<TerminalCommand>> {
    return if (entityWithOutput is SequentialRunNodeEntity) {
      channelFlow {
        val attached = LinkedHashSet<UID>()
        // The query emits the whole node set on every change; the attached set keeps each node
        // from being attached twice.
        query { entityWithOutput.nodes.toSet() }.collect { nodes ->
          nodes.filter { (it.uid !in attached) }.sortedBy { it.order }.forEach { node ->
            send(node)
            attached += node.uid
          }
        }
      }.flatMapConcat { attach(it as EntityWithOutput, stdin, lastTimestamp).untilNextNode(entityWithOutput, it) }
    }
    else {
      (byEntityType(OutputAttacherEntity::class)
        .sortedByDescending { it.priority }
        .firstNotNullOfOrNull { it.attacher.attach(entityWithOutput, stdin, lastTimestamp) })
        ?: if (entityWithOutput is RunNodeEntity && entityWithOutput.status == RunNodeStatus.STOPPED) emptyFlow()
        else error("no output attached to $entityWithOutput")
    }
  }

  /**
   * The output of [node] until it has ended, a later node of [parent] exists and its last output has arrived, so
   * the nodes of a sequential run show their output one after another, as they ran.
   */
  private fun Flow<List<TerminalCommand>>.untilNextNode(parent: SequentialRunNodeEntity, node: RunNodeEntity) =
    channelFlow {
      var lastOutput = System.nanoTime()
      val output = launch {
        collect {
          send(it)
          lastOutput = System.nanoTime()
        }
      }
      waitFor { node.status.terminal && parent.nodes.any { it.order > node.order } }
      while (System.nanoTime() - lastOutput < LAST_OUTPUT_NANOS) delay(LAST_OUTPUT_NANOS / 4_000_000)
      output.cancel()
    }

}

private const val LAST_OUTPUT_NANOS = 200_000_000L
