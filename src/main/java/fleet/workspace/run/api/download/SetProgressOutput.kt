/*
 * Initializer for a new progress output entity: it resets the ratio to zero and links the entity
 * to the run node given at construction.
 */
package fleet.workspace.run.api.download

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.output.ProgressOutputEntity

internal class SetProgressOutput(private val entity: RunNodeEntity) :
  (ProgressOutputEntity) -> Unit {
  override fun invoke(newShared: ProgressOutputEntity) {
    newShared.ratio = 0f
    newShared.entityWithOutput = entity
  }
}
