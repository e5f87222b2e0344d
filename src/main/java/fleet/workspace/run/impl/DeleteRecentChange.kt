/*
 * Wraps DeleteRecentAction so that code holding a plain change scope can delete the recent entry
 * through scope.shared.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.kernel.shared

internal class DeleteRecentChange(
  private val recent: RecentRunConfigEntity,
) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    scope.shared(DeleteRecentAction(recent))
  }
}
