/*
 * Query function giving the ratio of the progress output attached to a run node, or null without
 * one.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.lookupOne
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.output.ProgressOutputEntity

internal class ProgressRatioOf(private val node: RunNodeEntity) : Function0<Float?> {
  override fun invoke(): Float? {
    return lookupOne(ProgressOutputEntity::entityWithOutput, node)?.ratio
  }
}
