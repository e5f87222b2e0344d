/*
 * Wraps a run node in a predicate that reads its status on each call and answers whether it is
 * RUNNING.
 */
package fleet.workspace.run.api.download

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus

class DependencyRunningCondition(private val downloadRunEntity: RunNodeEntity) : () -> Boolean {
  override fun invoke(): Boolean = downloadRunEntity.status == RunNodeStatus.RUNNING
}

internal fun RunNodeEntity.downloadCondition(): () -> Boolean = DependencyRunningCondition(this)
