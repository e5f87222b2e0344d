/*
 * Mirrors progress values from a channel into a progress output entity while the download run node
 * stays RUNNING, then deletes that entity in a change transaction. reportProgress builds the
 * block, passing its interruptibleEntity as the node whose status gates the forwarding.
 */
package fleet.workspace.run.api.download

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.output.ProgressOutputEntity
import fleet.common.run.api.output.updateFromChannel
import fleet.kernel.change
import fleet.kernel.tryWithCondition
import fleet.kernel.withEntities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

class DownloadProgressBlock(private val progressOutputEntity: ProgressOutputEntity,
                            private val downloadRunEntity: RunNodeEntity,
                            private val progressChannel: Channel<Float>) : suspend CoroutineScope.() -> Unit {
  // Forwards progress while the download is running, then removes the progress entity.
  override suspend operator fun invoke(coroutineScope: CoroutineScope): Unit =
    withEntities(progressOutputEntity) {
      // The condition is a lambda, so the status is read again whenever tryWithCondition checks it
      // rather than fixed when the block starts.
      tryWithCondition({ downloadRunEntity.status == RunNodeStatus.RUNNING }) {
        progressOutputEntity.updateFromChannel(progressChannel)
      }
      // The delete comes after the guarded update, so the progress entity is removed once
      // forwarding ends.
      change {
        delete(progressOutputEntity)
      }
    }
}

internal fun reportProgress(progressOutputEntity: ProgressOutputEntity,
                            interruptibleEntity: RunNodeEntity,
                            progressChannel: Channel<Float>): suspend CoroutineScope.() -> Unit =
  DownloadProgressBlock(progressOutputEntity, interruptibleEntity, progressChannel)
