/*
 * Suspending callback that takes a task config and runs a kernel change that relinks the stored
 * recent entry to it through ReplaceRecentChangeForTask.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.RunTaskConfigEntity
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope

private class TaskRecentChangeAction(private val recent: RecentRunConfigEntity) : suspend (CoroutineScope, RunTaskConfigEntity) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, entity: RunTaskConfigEntity) {
        change(ReplaceRecentChangeForTask(recent, entity))
    }
}
