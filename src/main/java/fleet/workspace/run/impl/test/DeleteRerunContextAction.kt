/*
 * Wraps one rerun context so that invoking it with a shared change scope deletes that entity.
 */
package fleet.workspace.run.impl.test

import fleet.common.run.impl.test.RerunTestNodeContextEntity
import fleet.kernel.SharedChangeScope

internal class DeleteRerunContextAction(private val rerunContext: RerunTestNodeContextEntity) : (SharedChangeScope) -> Unit {
  override fun invoke(shared: SharedChangeScope) {
    shared.delete(rerunContext)
  }
}
