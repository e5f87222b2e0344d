/*
 * Bridges an ordinary change scope to the shared one: invoking it hands a LinkOrDeleteRecentAction
 * for the same recent entry and config to scope.shared.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.kernel.shared

internal class ChangeLinkRecentAction(
  private val recent: RecentRunConfigEntity,
  private val config: DocumentBasedRunConfigEntity,
) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    scope.shared(LinkOrDeleteRecentAction(recent, config))
  }
}
