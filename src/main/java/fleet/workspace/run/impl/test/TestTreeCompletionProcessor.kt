/*
 * Settles test trees when a run task completes. For each test tree of the run node, process opens
 * a change that walks the tree from its root. Only nodes with the same producer as the tree are
 * handled: nodes that never started and running leaves become STOPPED, and running parents have
 * their state recomputed from their children. Nodes that sit in another tree but have detached
 * nodes pointing at them also get their ancestors refreshed.
 */
package fleet.workspace.run.impl.test

import com.jetbrains.rhizomedb.entities
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.test.TestTreeEntity
import fleet.common.run.api.test.TestingState
import fleet.common.run.api.test.testTrees
import fleet.common.run.impl.test.TestNodeEntityType
import fleet.common.run.impl.test.producedBy
import fleet.common.run.impl.test.refreshAncestorNodeStates
import fleet.common.run.impl.test.refreshNodeState
import fleet.common.run.impl.test.traverse
import fleet.kernel.change
import fleet.kernel.shared
import fleet.kernel.tryWithEntities
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunTaskCompletionProcessor
import fleet.workspace.run.api.test.modifyTestNode

interface TestTreeCompletionProcessor : RunTaskCompletionProcessor {
  override suspend fun process(runTask: RunTask, runNodeEntity: RunNodeEntity) {
    // Each tree gets its own tryWithEntities block and its own change transaction.
    runNodeEntity.testTrees.forEach { testTree ->
      tryWithEntities(testTree) {
        finishNodeStatuses(testTree)
      }
    }
  }

  // Settles the states of nodes produced by this tree that were left unfinished when the run completed.
  private suspend fun finishNodeStatuses(testTree: TestTreeEntity) = change {
    shared {
      // includeCurrent = true makes the root a candidate too, so a root left NOT_STARTED is also
      // stopped.
      testTree.root.traverse(includeCurrent = true)
        .filter { node ->
          node.producedBy == testTree.producedBy
        }.forEach { node ->
          when (node.status) {
            // The run is over, so a node that never started can no longer start and is marked
            // STOPPED.
            TestingState.NOT_STARTED -> {
              modifyTestNode(node) {
                status = TestingState.STOPPED
              }
            }
            TestingState.RUNNING -> {
              // A running leaf has no children to derive a state from, so it is forced to STOPPED.
              // A running node with children instead gets its state recomputed by
              // refreshNodeState.
              if (node.childNodes.isEmpty()) {
                modifyTestNode(node) {
                  status = TestingState.STOPPED
                }
              }
              else {
                shared {
                  refreshNodeState(node)
                }
              }
            }
            else -> {}
          }
          // This runs for every filtered node, whatever its status, whenever the node's tree
          // differs from testTree and some entity lists it among its detached nodes.
          if (node.tree != testTree && entities(TestNodeEntityType.detachedNodes, node).isNotEmpty()) {
            refreshAncestorNodeStates(node = node)
          }
        }
    }
  }
}
