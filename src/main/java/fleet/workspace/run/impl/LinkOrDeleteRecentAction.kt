/*
 * Runs in the shared change scope and passes the recent entry and config to
 * scope.linkOrDeleteRecent; ChangeLinkRecentAction reaches it through scope.shared.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.kernel.SharedChangeScope

internal class LinkOrDeleteRecentAction(
  private val recent: RecentRunConfigEntity,
  private val config: DocumentBasedRunConfigEntity,
) : (SharedChangeScope) -> Unit {
  override fun invoke(scope: SharedChangeScope) {
    scope.linkOrDeleteRecent(recent, config)
  }
}
