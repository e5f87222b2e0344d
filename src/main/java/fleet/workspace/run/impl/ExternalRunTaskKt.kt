/*
 * Runs work for each project root against its run-task collector service. Each public entry point
 * goes through launchOnEachService, which watches every root status entity, waits until that root
 * is ready for requests and a matching service from its provider appears, then runs a block bound
 * to both. fetchRunTasksFromApi pulls a root's run tasks through the service, keys them by name
 * and applies them in a single change.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.lookup
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.run.impl.RunTaskCollectorService
import fleet.common.run.impl.WorkspaceConfigurationsAvailableNotification
import fleet.common.topology.ServiceEntity
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.kernel.withEntities
import fleet.rpc.client.durable
import kotlinx.coroutines.flow.toList

suspend fun fetchExternalRunTasks() {
  launchOnEachService<RunTaskCollectorService> { rootEntity, service ->
    collectRunTasks(rootEntity, service)
  }
}

suspend fun collectExecutionTasks() {
  launchOnEachService<RunTaskCollectorService> { rootEntity, service ->
    durable {
      collectInterceptedRunTasks(service, rootEntity)
    }
  }
}

suspend fun showNotificationOnExecutionProblem() {
  launchOnEachService<RunTaskCollectorService> { rootEntity, service ->
    durable {
      subscribeToRunTaskExecutionProblems(service, rootEntity)
    }
  }
}

// Runs f for each ready project root whose provider has a service of type T, while both exist.
private suspend inline fun <reified T> launchOnEachService(crossinline f: suspend (SharedProjectRootEntity, T) -> Unit) {
  launchOnEachEntity(SharedProjectRootStatusEntity::class) { statusEntity ->
    waitFor(StatusReadyForRequests(statusEntity))
    // Suspends until some service entity under the root's provider is a T. If several match, the
    // first in lookup order is used.
    val service = waitForNotNull { lookup(ServiceEntity::provider, statusEntity.projectRootService.provider).firstOrNull { it is T } }
    val root = statusEntity.root
    withEntities(root, service) {
      // The cast cannot fail, because the reified is-check on the line above already matched T.
      f(root, service as T)
    }
  }
}

internal suspend fun fetchRunTasksFromApi(rootEntity: SharedProjectRootEntity, service: RunTaskCollectorService): WorkspaceConfigurationsAvailableNotification {
  return durable {
    // When two tasks share a name, associateBy keeps the last one, so the map holds exactly one
    // entry per name.
    val tasks = service.findAllProjectRunTasks(rootEntity.id)
              .toList()
              .associateBy { it.name }
    // group is keyed by the durable id of the root plus the provider name
    val groupId = rootEntity[Durable.Id].id + service.provider.presentableName
    // The group id, tasks, service and root are applied together in one change, and the result of
    // this block is the notification that is returned.
    change(FetchRunTasksLambda(groupId, tasks, service, rootEntity))
  }
}
