/*
 * Records a failed test node's rerun inside a shared change. The original test node gets a status
 * mapped from the rerun's run status and loses its children, and its ancestors' states are
 * refreshed. Its one rerun record then points at the rerun's run node; the record is created if
 * missing and returned.
 */
package fleet.workspace.run.impl.test

import com.jetbrains.rhizomedb.lookupOne

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestingState
import fleet.common.run.impl.test.FailedTestNodeRerunEntity
import fleet.common.run.impl.test.refreshAncestorNodeStates
import fleet.kernel.SharedChangeScope
import fleet.workspace.run.api.test.modifyTestNode

internal class HandleFailedTestTreeNodeRerunLambda(private val originalTestNodeEntity: TestNodeEntity,
                                                  private val rerunRunNodeEntity: RunNodeEntity) : (SharedChangeScope) -> FailedTestNodeRerunEntity {
  override fun invoke(shared: SharedChangeScope): FailedTestNodeRerunEntity {
    shared.modifyTestNode(originalTestNodeEntity) {
      // For example, a rerun whose status is SUCCEED marks the original SKIPPED. Any status other
      // than STOPPED or SUCCEED gives FAILED.
      status = when (rerunRunNodeEntity.status) {
        RunNodeStatus.STOPPED -> TestingState.STOPPED
        RunNodeStatus.SUCCEED -> TestingState.SKIPPED
        else -> TestingState.FAILED
      }
      node.childNodes.forEach { shared.delete(it) }
    }
    shared.refreshAncestorNodeStates(originalTestNodeEntity)
    return lookupOne(FailedTestNodeRerunEntity::originalNode, originalTestNodeEntity)?.also {
      it.failedRunNodeEntity = rerunRunNodeEntity
    } ?: shared.new(FailedTestNodeRerunEntity::class) {
      originalNode = originalTestNodeEntity
      failedRunNodeEntity = rerunRunNodeEntity
    }
  }
}
