/*
 * Adds a CommandLineLauncher to the contribution scope to handle CommandLineTask.TYPE tasks.
 */
@file:JvmName("CommandLineLauncherKt")

package fleet.workspace.run.impl

import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.CommandLineTask

fun ContributionScope.createCommandLineLauncher() {
  new(CommandLineLauncher::class) {
    type = CommandLineTask.TYPE
  }
}
