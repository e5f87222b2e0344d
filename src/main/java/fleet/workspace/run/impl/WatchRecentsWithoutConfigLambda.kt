/*
 * Suspends until a recent run entry is linked to a run configuration that matches its snapshot, or
 * until the entry is deleted. For a document-based snapshot, it waits on a reactive query for
 * configurations in the snapshot's group that pass the snapshot filter. The suspend action then
 * decides which match ends the wait. For a task-based snapshot, it waits on a query built from the
 * snapshot, then gets or creates the task configuration and links it inside a shared change. A
 * null snapshot returns at once.
 */
package fleet.workspace.run.impl

import fleet.api.FsApi
import fleet.api.exists
import fleet.common.fs.fsService
import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.api.getOrCreateRunTaskConfiguration
import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.common.run.impl.RunConfigSnapshot
import fleet.kernel.change
import fleet.kernel.rete.WithMatchResult
import fleet.kernel.rete.filter
import fleet.kernel.rete.lookup
import fleet.kernel.rete.map
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import fleet.kernel.rete.queryOf
import fleet.kernel.rete.withMatch
import fleet.kernel.shared
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class WatchRecentsWithoutConfigLambda : suspend (CoroutineScope, RecentRunConfigEntity) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, recent: RecentRunConfigEntity) {
    // Each non-null branch suspends in Flow.first until its predicate returns true for an emitted
    // match.
    when (val snapshot = recent.snapshot) {
      is RunConfigSnapshot.DocumentBased -> queryOf(snapshot.groupName)
        .lookup(DocumentBasedRunConfigGroupEntity::groupName)
        .lookup(DocumentBasedRunConfigEntity::groupEntity)
        .filter(SnapshotMatchFilter(snapshot))
        .matchesFlow()
        .first(
          MatchRecentSuspendAction(
            recent = recent
          )
        )

      is RunConfigSnapshot.TaskBased ->
        query(SnapshotProjectRootProvider(snapshot))
          .map(ProjectRootEntityLookup)
          .matchesFlow()
          .first { match ->
            // the snapshot's file no longer exists
            if (snapshot is RunConfigSnapshot.Provided && snapshot.fileAddress?.let { address -> (fsService(address) as FsApi?)?.exists(
                address.path) } == false) {
              // This runs only when exists returns false. A null address or a missing file service
              // gives null and skips this branch. Returning true ends the wait.
              change(DeleteRecentChange(recent))
              true
            }
            // a required project root must be matched before the config can be created
            else if (snapshot.projectRootId == null || match.value != null) {
              // Any result other than Success returns false, so the flow keeps waiting for a later
              // match.
              when (match.withMatch { _, projectRoot ->
                val config = snapshot.runTask.getOrCreateRunTaskConfiguration(projectRoot, recent, snapshot.navigationKey)
                change {
                  shared {
                    link(recent, config)
                  }
                }
              }) {
                is WithMatchResult.Success -> true
                else -> false
              }
            }
            else {
              // The snapshot names a project root that has not matched yet, so keep waiting.
              false
            }
          }

      // Without a snapshot there is nothing to resolve.
      null -> Unit
    }
  }
}
