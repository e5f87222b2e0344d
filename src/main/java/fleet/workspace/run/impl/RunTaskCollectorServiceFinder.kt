/*
 * For a project root status, finds a run-task collector service under the same provider as the
 * root's service, or returns null when there is none.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.lookup
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.run.impl.RunTaskCollectorService
import fleet.common.topology.ServiceEntity

internal class RunTaskCollectorServiceFinder(private val statusEntity: SharedProjectRootStatusEntity) : () -> ServiceEntity? {
  /**
   * The safe cast turns a missing match into null instead of an exception.
   */
  override fun invoke(): ServiceEntity? {
    // First service of the project root's provider that collects run tasks
    return lookup(ServiceEntity::provider, statusEntity.projectRootService.provider)
      .firstOrNull { it is RunTaskCollectorService } as? RunTaskCollectorService
  }
}
