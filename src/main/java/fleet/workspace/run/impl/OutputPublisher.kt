package fleet.workspace.run.impl

import fleet.kernel.plugins.ContributionScope
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.TerminalOutputEntity

/**
 * Takes the output of a run and returns the entity that shows it, or null when the output is not
 * of the kind this publisher knows.
 */
interface OutputPublisher {
  suspend fun publishOutput(output: RunOutput): TerminalOutputEntity?
}

/**
 * Priority is 0 unless the caller passes one.
 */
public fun ContributionScope.outputPublisher(publisher: OutputPublisher, priority: Int = 0) {
  new(OutputPublisherEntity::class) {
    this.priority = priority
    this.publisher = publisher
  }
}
