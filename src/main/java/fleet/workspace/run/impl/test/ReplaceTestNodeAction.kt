/*
 * Puts a new test node in an old one's place within a shared change and reports whether it did.
 * The new node moves from its previous parent's children to that parent's detached nodes. It takes
 * the old node's slot and order and stores the old node's uid as the one it replaces. Ancestor
 * states are refreshed before the old node is deleted.
 */
package fleet.workspace.run.impl.test

import com.jetbrains.rhizomedb.exists

import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.traverse
import fleet.common.run.impl.test.TestNodeEntityType
import fleet.common.run.impl.test.order
import fleet.common.run.impl.test.refreshAncestorNodeStates
import fleet.kernel.SharedChangeScope

internal class ReplaceTestNodeAction(private val oldNode: TestNodeEntity, private val newNode: TestNodeEntity) : (SharedChangeScope) -> Boolean {
  override fun invoke(shared: SharedChangeScope): Boolean {
    // Returns false and changes nothing when the old node is gone or has no parent.
    if (!oldNode.exists()) return false

    val parentNodeEntity = oldNode.parent ?: return false

    newNode.parent?.let { newNodeOldParent ->
      shared.remove(newNodeOldParent, TestNodeEntityType.childNodes, newNode)
      shared.add(newNodeOldParent, TestNodeEntityType.detachedNodes, newNode)
    }

    shared.remove(parentNodeEntity, TestNodeEntityType.childNodes, oldNode)
    shared.add(parentNodeEntity, TestNodeEntityType.childNodes, newNode)
    shared[newNode, TestNodeEntityType.order] = oldNode.order
    shared[newNode, TestNodeEntityType.replacingNode] = oldNode.uid

    // correct the tree for the entire subtree of the `newNode`
    newNode.traverse().forEach {
      shared[it, TestNodeEntityType.tree] = oldNode.tree
      // Each key pairs the old tree's uid with that node's own id.
      shared[it, TestNodeEntityType.currentKey] = oldNode.tree.uid to it.id
    }

    // refresh ancestor states starting from the node that now takes the old node's place
    shared.refreshAncestorNodeStates(newNode)

    shared.delete(oldNode)

    return true
  }
}
