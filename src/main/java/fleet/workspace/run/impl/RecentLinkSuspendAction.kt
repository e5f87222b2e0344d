/*
 * Opens a kernel change for each config it receives and runs ChangeLinkRecentAction there, so the
 * link-or-delete step reaches the shared scope.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope

internal class RecentLinkSuspendAction(
  private val recent: RecentRunConfigEntity,
) : suspend CoroutineScope.(DocumentBasedRunConfigEntity) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, config: DocumentBasedRunConfigEntity) {
    change(ChangeLinkRecentAction(recent, config))
  }
}
