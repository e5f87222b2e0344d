/*
 * Turns a flow of download results into progress updates and stores the final path. Done writes
 * the path through the supplied delegate, Downloading sends a fraction to the progress channel,
 * and Failed throws. The shared inited flag makes sure the size message goes to the message
 * channel once across all emissions.
 */
package fleet.workspace.run.api.download

import fleet.api.DownloadResult
import fleet.api.ProtocolPath
import fleet.rpc.core.Blob

import java.net.ConnectException

import kotlin.jvm.internal.Ref
import kotlin.properties.ReadWriteProperty

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadProgressCollector(
  private val progressChannel: SendChannel<Float>,
  private val pathDelegate: ReadWriteProperty<Any?, ProtocolPath>,
  private val inited: Ref.BooleanRef,
  private val messageChannel: SendChannel<Blob>
) : FlowCollector<DownloadResult> {
  override suspend fun emit(result: DownloadResult) {
    when (result) {
      is DownloadResult.Done -> updatePath(pathDelegate, result.path)
      is DownloadResult.Downloading -> {
        // Unknown progress is reported as -1
        progressChannel.trySend(result.progress?.let { (downloaded, total) ->
          // The total size is reported only once, on the first progress update
          if (!inited.element) {
            // The flag is set before the message is sent, so every later update skips this block.
            inited.element = true
            // For a total of 2,097,152 bytes, kbSize is 2048, which is above 512, so the text is
            // "(2.0 Mb)". For 300,000 bytes it is about 293, which gives "(293.0 Kb)".
            val kbSize = total.toFloat() / 1024f
            val readableSize: String = if (kbSize > 512) {
              "%.1f Mb".format(kbSize / 1024)
            } else {
              "%.1f Kb".format(kbSize)
            }
            messageChannel.trySend(with(DownloadLauncher) { "($readableSize)\n".toBlob() })
          }
          // For 256 of 1024 bytes this sends 0.25. trySend does not suspend, so a full channel
          // drops the value.
          downloaded.toFloat() / total
        } ?: -1f)
      }
      is DownloadResult.Failed -> throw ConnectException(result.failure.toString())
    }
  }
}

/**
 * Stores [path] in the delegate of the local `path` in DownloadLauncher.updateDependency.
 */
internal fun updatePath(pathDelegate: ReadWriteProperty<Any?, ProtocolPath>, value: ProtocolPath) {
  // Assigning the local delegated variable calls setValue on the delegate, so the value lands
  // wherever the delegate keeps it.
  var path by pathDelegate
  path = value
}
