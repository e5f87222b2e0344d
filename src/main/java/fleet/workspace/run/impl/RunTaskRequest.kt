/*
 * Starts a run-task request in a new coroutine on the supervisor scope and returns at once,
 * without waiting for launchRunTask to finish.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.RunTaskRequestEntity
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun runTaskRequest(supervisor: CoroutineScope, pluginScope: PluginScope, request: RunTaskRequestEntity) {
    supervisor.launch {
        launchRunTask(request, pluginScope)
    }
}
