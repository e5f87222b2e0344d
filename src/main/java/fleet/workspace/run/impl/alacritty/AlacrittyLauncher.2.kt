package fleet.workspace.run.impl.alacritty

import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.AlacrittyTask
import fleet.workspace.run.api.RunTaskLauncher

interface AlacrittyLauncher : RunTaskLauncher

/**
 * Registers a launcher entity whose type marks it for Alacritty tasks.
 */
fun ContributionScope.createAlacrittyLauncher() {
  new(AlacrittyLauncher::class) {
    type = AlacrittyTask.TYPE
  }
}
