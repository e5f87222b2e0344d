package fleet.workspace.run.impl

import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.kernel.withEntities

/**
 * Waits for the status entity and its service, then shows the notification
 * while both the project root and the service entities are alive.
 */
suspend fun showNotificationOnEachService(statusEntity: SharedProjectRootStatusEntity) {
    // The service is looked up only after the status condition holds, so RunTaskCollectorLookup
    // never runs first.
    waitFor(StatusEntityActive(statusEntity))
    // Suspends until RunTaskCollectorLookup yields a non-null service.
    val service = waitForNotNull(RunTaskCollectorLookup(statusEntity))
    val sharedDirEntity = statusEntity.root
    withEntities(sharedDirEntity, service) {
        runExecutionProblemNotificationDurably(sharedDirEntity, service)
    }
}
