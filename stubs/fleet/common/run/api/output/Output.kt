// Part of the host stand-in: entities that carry a run's output, and progress outputs.
package fleet.common.run.api.output

import com.jetbrains.rhizomedb.lookupOne
import fleet.kernel.SharedEntity
import fleet.kernel.change
import kotlinx.coroutines.channels.ReceiveChannel

/** An entity a front end can attach to, by its uid, to see output. */
interface EntityWithOutput : SharedEntity

/** The progress of [entityWithOutput], as a ratio from 0 to 1. */
interface ProgressOutputEntity : SharedEntity {
  var entityWithOutput: EntityWithOutput
  var ratio: Float?
}

val EntityWithOutput.progressOutputEntity: ProgressOutputEntity?
  get() = lookupOne(ProgressOutputEntity::entityWithOutput, this)

@JvmName("findProgressOutputEntity")
fun EntityWithOutput.getProgressOutputEntity(): ProgressOutputEntity? = progressOutputEntity

/** Sets the ratio to each value received, until [channel] is closed. */
suspend fun ProgressOutputEntity.updateFromChannel(channel: ReceiveChannel<Float?>) {
  for (ratio in channel) {
    change { this@updateFromChannel.ratio = ratio }
  }
}
