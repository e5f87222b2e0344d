/*
 * A wait predicate that holds once the root's status reports it is ready for requests.
 */
package fleet.workspace.run.impl

import fleet.api.isReadyForRequests
import fleet.common.fs.SharedProjectRootStatusEntity

internal class ReadyRootStatusCondition(private val statusEntity: SharedProjectRootStatusEntity) : () -> Boolean {
    override fun invoke(): Boolean {
        return statusEntity.status.isReadyForRequests
    }
}
