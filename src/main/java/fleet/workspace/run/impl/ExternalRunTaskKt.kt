package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.get
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.impl.RunTaskCollectorService
import fleet.common.run.impl.WorkspaceConfigurationsAvailableNotification
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.rpc.client.durable
import fleet.util.logging.KLoggers
import kotlinx.coroutines.flow.toList

private val logger by lazy { KLoggers.logger("fleet.workspace.run.impl.ExternalRunTask") }

suspend fun fetchExternalRunTasks() {
  launchOnEachService<RunTaskCollectorService> { rootEntity, service ->
    fetchRunTasksFromApi(rootEntity, service)
  }
}

suspend fun collectExecutionTasks() {
  launchOnEachService<RunTaskCollectorService> { rootEntity, service ->
    durable {
      service.collectExecutionTasks(rootEntity.id)
    }
  }
}

suspend fun showNotificationOnExecutionProblem() {
  launchOnEachService<RunTaskCollectorService> { rootEntity, service ->
    durable {
      service.showNotificationOnExecutionProblem(rootEntity.id)
    }
  }
}

private suspend fun fetchRunTasksFromApi(rootEntity: SharedProjectRootEntity, service: RunTaskCollectorService): WorkspaceConfigurationsAvailableNotification {
  return durable {
    // The whole flow is collected before any change, so the store is written once with the
    // complete set. Tasks that share a name collapse to the last one emitted.
    val tasks = service.findAllProjectRunTasks(rootEntity.id)
              .toList()
              .associateBy { it.name }
    // group is keyed by the durable id of the root plus the provider name
    val groupId = rootEntity[Durable.Id].id + service.provider.presentableName
    // All tasks for this root and provider are written in one change under the same groupId.
    change { runTasksChange(groupId, tasks, service, rootEntity) }
  }
}
