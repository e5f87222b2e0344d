package fleet.workspace.run.impl

import fleet.kernel.plugins.ContributionScope

/**
 * Priority is 0 unless the caller passes one.
 */
public fun ContributionScope.outputPublisher(publisher: OutputPublisher, priority: Int = 0) {
  new(OutputPublisherEntity::class) {
    this.priority = priority
    this.publisher = publisher
  }
}
