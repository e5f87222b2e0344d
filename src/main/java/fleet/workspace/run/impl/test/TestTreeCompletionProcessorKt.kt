/*
 * Contributes one TestTreeCompletionProcessor entity, assigning only its type, which is
 * ALL_RUN_CONFIGURATIONS.
 */
package fleet.workspace.run.impl.test

import fleet.kernel.plugins.ContributionScope
import fleet.workspace.run.api.ALL_RUN_CONFIGURATIONS

fun ContributionScope.createTestTreeProcessors() {
    new(TestTreeCompletionProcessor::class) {
      type = ALL_RUN_CONFIGURATIONS
    }
}
