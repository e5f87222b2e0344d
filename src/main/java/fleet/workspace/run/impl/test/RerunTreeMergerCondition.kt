/*
 * Reports whether the rerun's task request has ended either way: it has a run node or an error.
 */
package fleet.workspace.run.impl.test

import fleet.common.run.impl.test.RerunTestNodeContextEntity

internal class RerunTreeMergerCondition(private val rerunContext: RerunTestNodeContextEntity) : () -> Boolean {
  override fun invoke(): Boolean {
    return rerunContext.runTaskRequestEntity.runNodeEntity != null || rerunContext.runTaskRequestEntity.error != null
  }
}
