/*
 * Brings the stored run configurations of one provider group in line with a freshly fetched map of
 * task descriptors inside a database change. It then updates or creates the notification about
 * detected configurations. Existing configurations are matched to tasks by comparing their names
 * with the map keys.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.impl.ProvidedRunConfigGroupEntity
import fleet.common.run.impl.RunTaskCollectorService
import fleet.common.run.impl.WorkspaceConfigurationsAvailableNotification
import fleet.kernel.newShared
import fleet.protocol.run.TaskDescriptor

internal class FetchRunTasksLambda(
  private val groupId: String,
  private val tasks: Map<String, TaskDescriptor>,
  private val service: RunTaskCollectorService,
  private val rootEntity: SharedProjectRootEntity,
) : (ChangeScope) -> WorkspaceConfigurationsAvailableNotification {

  override fun invoke(change: ChangeScope): WorkspaceConfigurationsAvailableNotification {
    // Reuses the group with this id, or creates it on the first fetch.
    val group = lookupOne(ProvidedRunConfigGroupEntity::id, groupId)
                ?: change.newShared(ProvidedRunConfigGroupEntity::class, ProvidedRunConfigGroupInitializer(service, rootEntity, groupId))

    // If two configurations share a name, only the last one stays in this map, so the other is
    // neither updated nor deleted below.
    val oldRunConfigs = lookup(ProvidedRunConfigEntity::groupEntity, group).associateBy { it.name }

    for ((key, taskDescriptor) in tasks) {
      val existingRunConfig = oldRunConfigs[key]
      if (existingRunConfig != null) {
        // Only the type is refreshed on a matched configuration, and its other stored fields are
        // kept.
        existingRunConfig.type = taskDescriptor.type
      }
      else {
        change.newShared(ProvidedRunConfigEntity::class, RunConfigInitializer(taskDescriptor, rootEntity, group))
      }
    }
    // Remove configurations that the service no longer reports
    for (oldRunConfig in (oldRunConfigs - tasks.keys).values) {
      change.delete(oldRunConfig)
    }

    // The count is the size of this fetch, so 3 tasks set it to 3 even when a notification already
    // existed.
    return (lookupOne(WorkspaceConfigurationsAvailableNotification::configurationProviderId, service.provider.route)?.also {
      it.detectedConfigurationsCount = tasks.size
    } ?: run {
      logger.debug { "Create notification about detected run configurations" }
      change.newShared(WorkspaceConfigurationsAvailableNotification::class, ConfigurationsAvailableInitializer(service, tasks))
    })
  }
}
