/*
 * Casts the service to RunTaskCollectorService, which fails if it is not one, then subscribes to
 * its run-task execution problems inside a durable block.
 */
package fleet.workspace.run.impl

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.impl.RunTaskCollectorService
import fleet.common.topology.ServiceEntity
import fleet.rpc.client.durable

internal suspend fun runExecutionProblemNotificationDurably(projectRoot: SharedProjectRootEntity, service: ServiceEntity) {
  service as RunTaskCollectorService
  durable {
    subscribeToRunTaskExecutionProblems(service, projectRoot)
  }
}
