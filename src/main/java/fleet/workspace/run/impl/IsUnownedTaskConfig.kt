/*
 * Filters task-based run configs against a snapshot. A config passes when its title and type equal
 * the snapshot's run task, and when it is not composed into a recent entry.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.lookupOne
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunTaskConfigEntity
import fleet.common.run.impl.ConfigurationComposition
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.common.run.impl.RunConfigSnapshot
import kotlin.reflect.KProperty1

internal class IsUnownedTaskConfig(private val snapshot: RunConfigSnapshot.TaskBased) : Function1<RunTaskConfigEntity, Boolean> {
    override fun invoke(it: RunTaskConfigEntity): Boolean {
        // Task configs already composed into a recent entry are skipped
        @Suppress("UNCHECKED_CAST")
        val composition = it.lookupOne(RunConfigurationProperty as KProperty1<ConfigurationComposition, RunConfigEntity?>)
        // A config with no composition gives a null owner, which is not a RecentRunConfigEntity,
        // so it still counts as unowned.
        return (composition?.owner !is RecentRunConfigEntity && it.presentation().title == snapshot.runTask.title) && (it.type == snapshot.runTask.type)
}
}
