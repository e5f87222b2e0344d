/*
 * Task-config counterpart of ReplaceRecentChange: inside a change, it runs
 * ReplaceRecentLinkForTask in the shared scope for the stored recent entry and task config.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.RunTaskConfigEntity
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.kernel.shared

internal class ReplaceRecentChangeForTask(private val recent: RecentRunConfigEntity, private val entity: RunTaskConfigEntity) : Function1<ChangeScope, Unit> {
    override fun invoke(scope: ChangeScope) {
        scope.shared(ReplaceRecentLinkForTask(recent, entity))
    }
}
