/*
 * Maps extraction results to progress fractions on the channel. It ignores Done, throws on Failed,
 * and reports unknown progress as -1.
 */
package fleet.workspace.run.api.download

import fleet.api.ExtractResult

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

internal class ExtractProgressCollector(private val progressChannel: SendChannel<Float>) :
  FlowCollector<ExtractResult> {
  override suspend fun emit(result: ExtractResult) {
    // A Failed result throws a RuntimeException carrying the failure text, which ends collection.
    // Known progress of 3 of 4 sends 0.75.
    when (result) {
      is ExtractResult.Done -> {}
      is ExtractResult.Extracting -> {
        // Unknown progress is reported as -1
        progressChannel.trySend(result.progress?.let { (downloaded, total) ->
          downloaded.toFloat() / total
        } ?: -1f)
      }
      is ExtractResult.Failed -> throw RuntimeException(result.failure.toString())
    }
  }
}
