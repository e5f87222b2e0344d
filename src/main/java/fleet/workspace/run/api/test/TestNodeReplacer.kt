package fleet.workspace.run.api.test

import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestTreeEntity

interface TestNodeReplacer {
  fun findReplacingTestTreeNode(oldRerunNode: TestNodeEntity, newTree: TestTreeEntity): ReplacementInstruction

  /**
   * Only ReplaceRerunNode is final. Unknown leaves the outcome open.
   */
  sealed class ReplacementInstruction(val isFinal: Boolean) {
    data class ReplaceRerunNode(val with: TestNodeEntity): ReplacementInstruction(true)
    data object Unknown : ReplacementInstruction(false)
  }

}
