/*
 * Casts the given service to a run task collector and runs collection of the root's intercepted
 * tasks inside a durable block.
 */
package fleet.workspace.run.impl

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.impl.RunTaskCollectorService
import fleet.common.topology.ServiceEntity
import fleet.rpc.client.durable

internal suspend fun runDurableRunTaskCollection(root: SharedProjectRootEntity, service: ServiceEntity) {
    // Throws ClassCastException if the service is not a RunTaskCollectorService.
    val runTaskCollectorService = service as RunTaskCollectorService
    durable {
        collectInterceptedRunTasks(runTaskCollectorService, root)
    }
}
