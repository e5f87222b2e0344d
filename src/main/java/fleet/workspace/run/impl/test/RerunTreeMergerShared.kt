package fleet.workspace.run.impl.test

import fleet.common.run.api.test.testTrees
import fleet.common.run.impl.traverse
import fleet.common.run.impl.test.RerunTestNodeContextEntity
import fleet.kernel.SharedChangeScope
import fleet.workspace.run.api.test.TestNodeReplacer.ReplacementInstruction
import fleet.workspace.run.api.test.getReplacementInstruction

/**
 * Merges a rerun that has run into the tree of the node it reran, then deletes the rerun context.
 */
internal class RerunTreeMergerShared(private val rerunContext: RerunTestNodeContextEntity) : (SharedChangeScope) -> Unit {
  override fun invoke(shared: SharedChangeScope) {
    val originalTestNodeEntity = rerunContext.testNode
    // A request that failed has no run node, so there is nothing to merge.
    rerunContext.runTaskRequestEntity.runNodeEntity?.let { rerunRunNodeEntity ->
      // The first final instruction among the trees of the rerun's nodes decides.
      val instruction = rerunRunNodeEntity.traverse().asSequence().flatMap { it.testTrees }
        .map { originalTestNodeEntity.getReplacementInstruction(it) }
        .firstOrNull { it.isFinal }
      // The node that replaces the original takes its place; without one the original is marked
      // by the rerun's status.
      if (instruction !is ReplacementInstruction.ReplaceRerunNode || !ReplaceTestNodeAction(originalTestNodeEntity, instruction.with)(shared)) {
        HandleFailedTestTreeNodeRerunLambda(originalTestNodeEntity, rerunRunNodeEntity)(shared)
      }
    }
    DeleteRerunContextAction(rerunContext)(shared)
  }
}
