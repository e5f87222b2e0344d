/*
 * Syncs a project root's run tasks: once the root status is ready for requests and its collector
 * service is found, each signal on the service's subscription triggers a fetch from the API.
 */
package fleet.workspace.run.impl

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.run.impl.RunTaskCollectorService
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.kernel.withEntities
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.consumeAsFlow

// Waits for the root and its service, then runs the sync while both entities exist.
suspend fun fetchRunTasksForStatus(statusEntity: SharedProjectRootStatusEntity) {
  waitFor(StatusReadyForRequests(statusEntity))
  waitForNotNull(RunTaskCollectorServiceFinder(statusEntity)).let { serviceEntity ->
    val root = statusEntity.root
    withEntities(root, serviceEntity) {
      collectRunTasks(root, serviceEntity as RunTaskCollectorService)
    }
  }
}

internal suspend fun collectRunTasks(
  rootEntity: SharedProjectRootEntity,
  runTaskCollectorService: RunTaskCollectorService,
) {
  // A null subscription returns without fetching; collectLatest cancels a running fetch when a
  // newer signal arrives, so only the latest fetch completes.
  runTaskCollectorService.subscribeOnRunTask(rootEntity.id)?.consumeAsFlow()?.collectLatest {
    fetchRunTasksFromApi(rootEntity, runTaskCollectorService)
  }
}
