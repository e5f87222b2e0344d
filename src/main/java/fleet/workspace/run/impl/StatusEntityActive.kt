/*
 * Reports whether a project root status entity still exists and, only if it does, whether its
 * status is something other than Ignored.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.exists
import fleet.api.ProjectRootStatus
import fleet.common.fs.SharedProjectRootStatusEntity

internal class StatusEntityActive(private val statusEntity: SharedProjectRootStatusEntity) : () -> Boolean {
  override fun invoke(): Boolean {
    return statusEntity.exists() && statusEntity.status != ProjectRootStatus.Ignored
  }
}
