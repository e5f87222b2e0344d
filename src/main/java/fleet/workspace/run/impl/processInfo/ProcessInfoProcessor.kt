/*
 * Creates one ProcessInfoPostProcessor entity in the contribution scope, with its type set to
 * ALL_RUN_CONFIGURATIONS.
 */
package fleet.workspace.run.impl.processInfo

import fleet.kernel.plugins.ContributionScope
import fleet.workspace.run.api.ALL_RUN_CONFIGURATIONS

fun ContributionScope.createProcessInfoProcessors() {
  new(ProcessInfoPostProcessor::class) {
    type = ALL_RUN_CONFIGURATIONS
  }
}
