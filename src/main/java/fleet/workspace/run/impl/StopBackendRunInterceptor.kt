/*
 * Makes a backend stop or restart wait while backend-dependent run configurations are running,
 * showing a smart-mode problem during the wait. Every path returns CONTINUE, so the stop is only
 * delayed, never refused.
 */
package fleet.workspace.run.impl

import fleet.api.HostId
import fleet.common.run.impl.backendDependentRunningConfigs
import fleet.kernel.change
import fleet.kernel.shared
import fleet.kernel.waitFor
import fleet.plugins.smartMode.workspace.StopBackendInterceptor
import fleet.plugins.smartMode.workspace.StopBackendInterceptorResult

internal class StopBackendRunInterceptor : StopBackendInterceptor {
  override suspend fun run(host: HostId, rootTagLabel: String, restart: Boolean): StopBackendInterceptorResult {
    // With nothing running, no problem entity is created and the stop goes ahead at once.
    if(backendDependentRunningConfigs.isEmpty()) {
      return StopBackendInterceptorResult.CONTINUE
    }
    val smartModeProblemEntity = if (restart) createBackendRestartWithRunningConfigurationsProblem(host, rootTagLabel) else createBackendStopWithRunningConfigurationsProblem(host, rootTagLabel)
    // Hold the stop until every backend-dependent run configuration has finished, then drop the problem
    waitFor { backendDependentRunningConfigs.isEmpty() }
    // The problem was created before the wait, so it stays visible for the whole wait.
    change { shared { smartModeProblemEntity.delete() } }
    return StopBackendInterceptorResult.CONTINUE
  }
}
