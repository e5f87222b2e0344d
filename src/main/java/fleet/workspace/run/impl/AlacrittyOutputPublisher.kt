/*
 * Publishes a run output as a terminal output entity, created inside a change block, when the
 * output has an Alacritty process; otherwise it returns null.
 */
package fleet.workspace.run.impl

import fleet.kernel.change
import fleet.workspace.run.api.AlacrittyOutputEntity
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.TerminalOutputEntity

internal object AlacrittyOutputPublisher : OutputPublisher {
  override suspend fun publishOutput(output: RunOutput): TerminalOutputEntity? =
    output.alacrittyProcess?.let {
      change {
        AlacrittyOutputEntity(output.alacrittyProcess, output.runNodeEntity)
      }
    }
}
