/*
 * Reports whether the project root's current status counts as ready for requests.
 */
package fleet.workspace.run.impl

import fleet.api.isReadyForRequests
import fleet.common.fs.SharedProjectRootStatusEntity

internal class StatusReadyForRequests(private val statusEntity: SharedProjectRootStatusEntity) : () -> Boolean {
  override fun invoke(): Boolean {
    return isReadyForRequests(statusEntity.status)
  }
}
