/*
 * Fills a newly created configurations-available notification from a run task collector service
 * and a task map: after the shared notification setup, it records the provider's route, its
 * capitalized presentable name and the number of tasks.
 */
package fleet.workspace.run.impl

import fleet.common.notifications.initSharedNotification
import fleet.common.run.impl.RunTaskCollectorService
import fleet.common.run.impl.WorkspaceConfigurationsAvailableNotification
import fleet.protocol.run.TaskDescriptor
import fleet.util.capitalizeLocaleAgnostic

internal class ConfigurationsAvailableInitializer(
  private val service: RunTaskCollectorService,
  private val tasks: Map<String, TaskDescriptor>,
) : (WorkspaceConfigurationsAvailableNotification) -> Unit {
  override fun invoke(newShared: WorkspaceConfigurationsAvailableNotification) {
    initSharedNotification(newShared)
    newShared.configurationProviderId = service.provider.route
    newShared.configurationProviderName = service.provider.presentableName.capitalizeLocaleAgnostic()
    // The count is the number of map keys, so an empty map gives 0.
    newShared.detectedConfigurationsCount = tasks.size
  }
}
