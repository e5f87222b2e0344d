/*
 * Relinks a recent entry to a task run config inside a shared change.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.RunTaskConfigEntity
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.common.run.impl.getLink
import fleet.kernel.SharedChangeScope

internal class ReplaceRecentLinkForTask(private val recent: RecentRunConfigEntity, private val entity: RunTaskConfigEntity) : Function1<SharedChangeScope, Unit> {
    override fun invoke(scope: SharedChangeScope) {
        // The previously linked config is deleted before relinking. If the entry has no link, or
        // the link has no config, nothing is deleted.
        recent.getLink()?.config?.let {
            scope.delete(it)
        }
        scope.linkOrDeleteRecent(recent, entity)
    }
}
