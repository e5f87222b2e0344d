/*
 * Fills a new run configuration group entity from the collector service's provider and the project
 * root, and gives it the supplied id.
 */
package fleet.workspace.run.impl

import fleet.api.name
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.impl.ProvidedRunConfigGroupEntity
import fleet.common.run.impl.RunTaskCollectorService

internal class ProvidedRunConfigGroupInitializer(
  private val service: RunTaskCollectorService,
  private val rootEntity: SharedProjectRootEntity,
  private val groupId: String,
) : (ProvidedRunConfigGroupEntity) -> Unit {
  override fun invoke(newShared: ProvidedRunConfigGroupEntity) {
    // A provider named X and a root folder named app give "from X (app)"; unlike the notification,
    // the name is not capitalized here.
    newShared.groupName = "from ${service.provider.presentableName} (${rootEntity.fileAddress.name})"
    newShared.id = groupId
    newShared.provider = service.provider
  }
}
