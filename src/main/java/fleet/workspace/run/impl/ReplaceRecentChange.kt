/*
 * Change-scope step that forwards to the shared scope, where ReplaceRecentLink swaps the recent
 * entry's linked config for the provided one.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.kernel.shared

internal class ReplaceRecentChange(private val recent: RecentRunConfigEntity, private val entity: ProvidedRunConfigEntity) : Function1<ChangeScope, Unit> {
    override fun invoke(scope: ChangeScope) {
        scope.shared(ReplaceRecentLink(recent, entity))
    }
}
