/*
 * Callable that records a run configuration with its task among the recent run configurations by
 * passing both to addToRecentRunConfigs.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.RunConfigEntity
import fleet.protocol.run.RunTask
import kotlinx.coroutines.CoroutineScope

class RunnerRecentConfigsAction(private val config: RunConfigEntity, private val runTask: RunTask) {
  suspend operator fun invoke(scope: CoroutineScope) {
    addToRecentRunConfigs(config, runTask)
  }
}
