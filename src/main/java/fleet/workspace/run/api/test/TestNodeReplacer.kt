package fleet.workspace.run.api.test

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.lookupImpl

import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestTreeEntity
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.TaskType
import fleet.workspace.run.api.test.TestNodeReplacer.ReplacementInstruction

/**
 * lets contributed classes replace test nodes with their counterparts
 */
interface TestNodeReplacer {
  /**
   * Based on the previous ([oldRerunNode]), and the new version ([newTree]),
   * decide how the node is to be replaced.
   */
  fun findReplacingTestTreeNode(oldRerunNode: TestNodeEntity, newTree: TestTreeEntity): ReplacementInstruction

  /**
   * Only ReplaceRerunNode is final. Unknown leaves the outcome open.
   * A final instruction ends the search in getReplacementInstruction. A non-final one lets the
   * next replacer decide.
   */
  sealed class ReplacementInstruction(val isFinal: Boolean) {
    data class ReplaceRerunNode(val with: TestNodeEntity): ReplacementInstruction(true)
    /* used if no replacer returns a final instruction for that node */
    data object Unknown : ReplacementInstruction(false)
  }

}

fun ContributionScope.testNodeReplacer(taskType: TaskType, resolver: () -> TestNodeReplacer) {
  new(TestNodeReplacerEntity::class) {
    this.taskType = taskType
    // resolver runs once, when the entity is created, and its result is stored.
    replacer = resolver()
  }
}

/**
 * Reads the DbContext bound to the current thread and returns every replacer registered for this
 * task type.
 */
val TaskType.testNodeReplacers: List<TestNodeReplacer>
  get() = lookupImpl(DbContext.threadBound.impl, TestNodeReplacerEntity::taskType, this, TestNodeReplacerEntity::class)
    .map { it.replacer }

/**
 * Replacers are asked in lookup order. The sequence is lazy, so replacers after the first final
 * answer are never called. With no replacers, or no final answer, the result is Unknown.
 */
fun TestNodeEntity.getReplacementInstruction(newTree: TestTreeEntity) : ReplacementInstruction {
  return tree.runTask.type.testNodeReplacers
      .asSequence()
      .map { it.findReplacingTestTreeNode(this, newTree) }
      .firstOrNull { it.isFinal } ?: ReplacementInstruction.Unknown
}
