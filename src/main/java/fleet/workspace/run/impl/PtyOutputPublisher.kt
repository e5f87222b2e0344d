package fleet.workspace.run.impl

import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.workspace.run.api.PtyOutputEntity
import fleet.workspace.run.api.RunOutput

/**
 * Takes the output of a process run in a pseudo terminal; the entity's process is destroyed in
 * [pluginScope] once the entity is deleted.
 */
internal class PtyOutputPublisher(private val pluginScope: PluginScope) : OutputPublisher {
  override suspend fun publishOutput(output: RunOutput): PtyOutputEntity? =
    if (output.execApiProcess.pty) {
      change {
        PtyOutputEntity(output.execApiProcess, output.runNodeEntity, pluginScope)
      }
    }
    else null
}
