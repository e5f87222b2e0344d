/*
 * A condition that holds while the status entity still exists and its status is not Ignored.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.exists
import fleet.api.ProjectRootStatus
import fleet.common.fs.SharedProjectRootStatusEntity

private class ExistingRootNotIgnored(private val statusEntity: SharedProjectRootStatusEntity) : () -> Boolean {
    override fun invoke(): Boolean {
        return statusEntity.exists() && statusEntity.status != ProjectRootStatus.Ignored
    }
}
