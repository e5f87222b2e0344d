/*
 * Turns every run task intercepted for one project root into a new shared run task request,
 * creating one entity per task the subscription emits.
 */
package fleet.workspace.run.impl

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.api.withLocation
import fleet.common.run.impl.RunTaskCollectorService
import fleet.kernel.change
import fleet.kernel.newShared

/**
 * Stores every run task intercepted for the root as a shared, visible run task request.
 */
internal suspend fun collectInterceptedRunTasks(runTaskCollectorService: RunTaskCollectorService, rootEntity: SharedProjectRootEntity) {
    // The subscription is keyed by the root's id.
    runTaskCollectorService.susbcribeToInterceptedRunTasks(rootEntity.id)
        .collect { runTask ->

            change {
                // Each emitted task gets its own change block.
                newShared(RunTaskRequestEntity::class) {
                    // Attaches this root as the task's location.
                    this.runTask = runTask.withLocation(rootEntity)
                    this.isHidden = false
                }
            }
        }
}
