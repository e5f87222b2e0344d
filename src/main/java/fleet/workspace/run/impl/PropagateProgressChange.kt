/*
 * Copies a progress ratio onto a sequential run node inside a change: a non-null ratio creates or
 * updates that node's progress output, and a null ratio deletes it.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.SequentialRunNodeEntity
import fleet.common.run.api.output.ProgressOutputEntity
import fleet.common.run.api.output.progressOutputEntity
import fleet.kernel.newShared

internal class PropagateProgressChange(private val progressRatio: Float?, private val dependantRunNodeEntity: SequentialRunNodeEntity) : Function1<ChangeScope, Unit> {
  override fun invoke(changeScope: ChangeScope) {
    if (progressRatio != null) {
      // The output is created on the first non-null ratio, so later ratios only overwrite it.
      if (dependantRunNodeEntity.progressOutputEntity == null) {
        changeScope.newShared(ProgressOutputEntity::class) {
          this.entityWithOutput = dependantRunNodeEntity
          this.ratio = progressRatio
        }
      }
      else {
        dependantRunNodeEntity.progressOutputEntity?.ratio = progressRatio
      }
    }
    else {
      dependantRunNodeEntity.progressOutputEntity?.let { changeScope.delete(it) }
    }
  }
}
