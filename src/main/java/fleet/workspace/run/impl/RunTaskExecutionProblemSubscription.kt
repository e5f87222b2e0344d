/*
 * Turns each execution problem reported for a project root into a shared notification entity. The
 * call stays suspended for as long as the flow keeps emitting. Each item opens its own change
 * transaction, which copies the problem's description and run configuration name.
 */
package fleet.workspace.run.impl

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.notifications.initSharedNotification
import fleet.common.run.impl.RunTaskCollectorService
import fleet.common.run.impl.RunTaskExecutionProblemNotification
import fleet.kernel.change
import fleet.kernel.newShared

suspend fun subscribeToRunTaskExecutionProblems(runTaskCollectorService: RunTaskCollectorService, rootEntity: SharedProjectRootEntity) {
  runTaskCollectorService.susbcribeToRunTasksExecutionProblems(rootEntity.id).collect {
    change {
      newShared(RunTaskExecutionProblemNotification::class) {
        initSharedNotification()
        description = it.description
        runConfigurationName = it.runConfigurationName
      }
    }
  }
}
