/*
 * Waits until the root's status is ready for requests and a run task collector service has been
 * found, then starts durable collection for that root.
 */
package fleet.workspace.run.impl

import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.kernel.withEntities

internal suspend fun launchExecutionTasks(statusEntity: SharedProjectRootStatusEntity) {
    waitFor(ReadyRootStatusCondition(statusEntity))
    val service = waitForNotNull(RunTaskCollectorLookup(statusEntity))

    val projectRoot = statusEntity.root
    withEntities(projectRoot, service) {
        runDurableRunTaskCollection(projectRoot, service)
    }
}
