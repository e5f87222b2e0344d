/*
 * Deletes the given recent run config entity inside the shared change scope it is invoked with.
 */
package fleet.workspace.run.impl

import fleet.common.run.impl.RecentRunConfigEntity
import fleet.kernel.SharedChangeScope

internal class DeleteRecentAction(private val recent: RecentRunConfigEntity) : (SharedChangeScope) -> Unit {
  override fun invoke(scope: SharedChangeScope) {
    scope.delete(recent)
  }
}
