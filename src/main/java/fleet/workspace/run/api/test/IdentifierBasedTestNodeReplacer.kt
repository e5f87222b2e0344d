/*
 * Finds a replacement by matching a run-independent identifier. It computes the old node's
 * identifier and walks the new tree from its root. The first node with an equal identifier becomes
 * the replacement, and if none matches the result is Unknown.
 */
package fleet.workspace.run.api.test

import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestTreeEntity
import fleet.common.run.api.test.traverse

interface IdentifierBasedTestNodeReplacer<T> : TestNodeReplacer {
  override fun findReplacingTestTreeNode(oldRerunNode: TestNodeEntity, newTree: TestTreeEntity): TestNodeReplacer.ReplacementInstruction {
    val replacementNode = findByRunIndependentIdentifier(newTree, getRunIndependentIdentifier(oldRerunNode)) ?: return TestNodeReplacer.ReplacementInstruction.Unknown
    return TestNodeReplacer.ReplacementInstruction.ReplaceRerunNode(replacementNode)
  }
  fun getRunIndependentIdentifier(node: TestNodeEntity): T?


  private fun findByRunIndependentIdentifier(tree: TestTreeEntity, testIdentifier: T?): TestNodeEntity? {
    // A null identifier matches nothing, so such nodes yield Unknown rather than pairing with new
    // nodes whose identifier is also null.
    testIdentifier ?: return null
    return tree.root.traverse().firstOrNull { getRunIndependentIdentifier(it) == testIdentifier }
  }
}
