/*
 * Keeps a bounded set of recently run configurations as shared entities, each holding a snapshot
 * of the run task and linked to its live configuration. addToRecentRunConfigs refreshes or creates
 * the recent for a configuration and trims the oldest, all inside one shared change. The entry
 * point registers workers that delete recents without a snapshot and relink task-based recents to
 * configurations whose navigation key matches the snapshot's. Linking gives only document-based
 * recents a cascade delete from their configuration.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.lookupOne

import fleet.api.Location
import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunTaskConfigEntity
import fleet.common.run.api.getDefaultNavigationKey
import fleet.common.run.api.projectDir
import fleet.common.run.impl.ConfigurationComposition
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.common.run.impl.RecentRunConfigLinkEntity
import fleet.common.run.impl.RunConfigSnapshot
import fleet.common.run.impl.getRecentLink
import fleet.common.run.impl.recentConfigurationsSize
import fleet.common.settings.querySettingsKey
import fleet.common.util.getFileOrDirectory
import fleet.common.workspaceDbStorageKey
import fleet.kernel.Durable
import fleet.kernel.SharedChangeScope
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.shared
import fleet.kernel.sharedCascadeDelete
import fleet.protocol.run.RunTask

fun ContributionScope.recentRunConfigsEntryPoint() {
    worker(::watchRecentsWithoutConfig)
    worker(::watchSnapshotBasedConfigs)
    worker { RecentRunConfigEntity.each().filter(RecentWithoutConfigFilter).launchOnEach(WatchRecentsWithoutConfigLambda()) }
}

suspend fun addToRecentRunConfigs(runConfigEntity: RunConfigEntity, runTask: RunTask) {
    // The size setting is read before the change block, resolved against the task's project
    // directory or, when that is null, its working directory.
    val maxSnapshots = querySettingsKey(recentConfigurationsSize, runTask.projectDir() ?: runTask.workingDir)
    change {
        shared {
            updateOrCreateRecentRunConfig(runConfigEntity, runTask)
            // The order values are millisecond timestamps, so a descending sort puts the newest
            // first and drop keeps the newest maxSnapshots. With a size of 5 and 7 recents, the
            // two oldest are deleted. A size of 0 deletes every recent, including the one just
            // refreshed, and a negative size makes drop throw.
            RecentRunConfigEntity.all()
                .sortedByDescending { it.order }
                .drop(maxSnapshots).forEach { delete(it) }
        }
    }
}

private fun SharedChangeScope.updateOrCreateRecentRunConfig(runConfigEntity: RunConfigEntity, runTask: RunTask) {
    // An existing link means a rerun: the timestamp moves the recent to the front. The old
    // snapshot is passed so it can supply the navigation key, and it is required for
    // configurations composed from a recent.
    val existing = runConfigEntity.getRecentLink()
    if (existing != null) {
        val recent = existing.recent
        recent.order = System.currentTimeMillis()
        recent.snapshot = getSnapshot(runConfigEntity, runTask, recent.snapshot)
    } else {
        val recent = RecentRunConfigEntity.new {
            it[RecentRunConfigEntity.snapshotAttr] = getSnapshot(runConfigEntity, runTask)
            it[RecentRunConfigEntity.orderAttr] = System.currentTimeMillis()
            it[Durable.storageKeyAttr] = workspaceDbStorageKey
        }
        link(recent, runConfigEntity)
    }
}

/**
 * Picks the snapshot variant by configuration type. The navigation key falls back from the
 * configuration's own key to the old snapshot's key, then to the default key.
 */
private fun getSnapshot(
    runConfigEntity: RunConfigEntity,
    runTask: RunTask,
    oldSnapshot: RunConfigSnapshot? = null,
) = when (runConfigEntity) {
    is DocumentBasedRunConfigEntity -> {
        RunConfigSnapshot.DocumentBased(runTask, runConfigEntity.groupEntity.groupName)
    }
    is ProvidedRunConfigEntity -> {
        val runAppId = runConfigEntity.sharedProjectRootEntity.id
        val navigationKey = runConfigEntity.navigationKey
                ?: oldSnapshot?.navigationKey
                ?: runConfigEntity.getDefaultNavigationKey()
        val group = runConfigEntity.groupEntity
        // A location of Location.Unknown is stored as a null file rather than being resolved.
        RunConfigSnapshot.Provided(
            runTask,
            runAppId,
            navigationKey,
            group?.id,
            runConfigEntity.location.takeIf { it != Location.Unknown }
                ?.let { getFileOrDirectory(it) }
        )
    }
    is RunTaskConfigEntity -> {
        val owner = lookupOne(ConfigurationComposition::runConfiguration, runConfigEntity)?.owner
        // a config composed from a recent keeps the recent's own snapshot
        if (owner is RecentRunConfigEntity) {
            // Throws when there is no earlier snapshot, which is the case whenever the recent is
            // being created rather than refreshed.
            requireNotNull(oldSnapshot)
        } else {
            val runAppId = runConfigEntity.sharedProjectRootEntity?.id
            val navigationKey = runConfigEntity.navigationKey
                    ?: oldSnapshot?.navigationKey
                    ?: runConfigEntity.getDefaultNavigationKey()
            RunConfigSnapshot.Other(runTask, runAppId, navigationKey)
        }
    }
    else -> {
        // Any other configuration subtype aborts the whole shared change with an
        // IllegalStateException.
        error("Unknown run config type ${runConfigEntity::class.simpleName}")
    }
}

/**
 * Each recent whose snapshot is null, whenever one appears, is deleted in its own shared change.
 */
internal suspend fun watchRecentsWithoutConfig() {
    RecentRunConfigEntity.each()
        .filter { it.snapshot == null }
        .launchOnEach { recent ->
            change {
                shared {
                    delete(recent)
                }
            }
        }
}

internal suspend fun watchSnapshotBasedConfigs() {
    val recentBasedOnTaskSnapshots = RecentRunConfigEntity.each()
        .filter { it.snapshot != null }
        .filter { it.snapshot is RunConfigSnapshot.TaskBased }
        .filter(WatchSnapshotBasedConfigsLinkFilter)

    // For each matching recent, watches configurations of the snapshot's kind whose effective
    // navigation key (own key, else default) equals the snapshot's key. Each match runs its own
    // shared change that replaces the recent's link.
    recentBasedOnTaskSnapshots.launchOnEach { recent ->
        val taskBasedSnapshot = recent.snapshot as RunConfigSnapshot.TaskBased
        when (taskBasedSnapshot) {
            is RunConfigSnapshot.Provided -> {
                each<ProvidedRunConfigEntity>()
                    .filter { (it.navigationKey ?: it.getDefaultNavigationKey()) == taskBasedSnapshot.navigationKey }
                    .collect { config ->
                        change {
                            shared {
                                ReplaceRecentLink(recent, config)(this)
                            }
                        }
                    }
            }
            is RunConfigSnapshot.Other -> {
                each<RunTaskConfigEntity>()
                    .filter { (it.navigationKey ?: it.getDefaultNavigationKey()) == taskBasedSnapshot.navigationKey }
                    .filter(IsUnownedTaskConfig(taskBasedSnapshot))
                    .collect { config ->
                        change {
                            shared {
                                ReplaceRecentLinkForTask(recent, config)(this)
                            }
                        }
                    }
            }
        }
    }
}

/**
 * When the configuration already has a recent, the incoming recent is deleted rather than given a
 * second link.
 */
internal fun SharedChangeScope.linkOrDeleteRecent(recent: RecentRunConfigEntity, runConfigEntity: RunConfigEntity) {
    if (runConfigEntity.getRecentLink() != null) {
        delete(recent)
    } else {
        link(recent, runConfigEntity)
    }
}

/**
 * Creates the link entity pairing the recent with the configuration.
 */
internal fun SharedChangeScope.link(recent: RecentRunConfigEntity, runConfigEntity: RunConfigEntity) {
    new(RecentRunConfigLinkEntity::class) {
        this.recent = recent
        config = runConfigEntity
    }
    when(recent.snapshot) {
        is RunConfigSnapshot.DocumentBased -> {
            // The cascade goes from the configuration to the recent, and only document-based
            // snapshots get it. Other recents outlive their configuration and can be relinked by
            // the snapshot watcher.
            runConfigEntity.sharedCascadeDelete(recent)
        }
        else -> Unit
    }
}
