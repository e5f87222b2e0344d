/*
 * Deletes a run node's whole run, starting from its root, but only if nothing still depends on
 * that run.
 */
package fleet.workspace.run.impl.test

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.lookup

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.root
import fleet.common.run.impl.test.FailedTestNodeRerunEntity
import fleet.common.run.impl.test.TestNodeEntityType
import fleet.common.run.impl.traverse
import fleet.kernel.change

private suspend fun deleteIfNoAssociatedTestNodesBody(node: RunNodeEntity) {
  // Both checks start from the root. A link to any node reached from it, or a rerun record on the
  // root, keeps the run.
  if (node.root.traverse().all { entities(TestNodeEntityType.producedBy, it).isEmpty() }
      && lookup(FailedTestNodeRerunEntity::failedRunNodeEntity, node.root).isEmpty()) {
    change {
      delete(node.deleteSelfAndLineage())
    }
  }
}

internal suspend fun RunNodeEntity.deleteIfNoAssociatedTestNodes() {
  deleteIfNoAssociatedTestNodesBody(this)
}

// The root of the run takes this node and the rest of its run with it.
internal fun RunNodeEntity.deleteSelfAndLineage(): RunNodeEntity = root
