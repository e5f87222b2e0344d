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
  sealed interface ReplacementInstruction {
    /**
     * A final instruction ends the search in getReplacementInstruction. A non-final one lets the
     * next replacer decide.
     */
    val isFinal: Boolean

    sealed interface Replace : ReplacementInstruction {
      override val isFinal: Boolean
        get() = true

      data class ReplaceInPlace(val replacement: TestNodeEntity) : Replace
      data class Remove(val replacedBy: TestNodeEntity) : Replace
    }

    sealed interface DontReplace : ReplacementInstruction {
      override val isFinal: Boolean
        get() = true

      data object SemanticallySimilar : DontReplace
      data object NoReplacement : DontReplace
    }

    /**
     * Returned when this replacer cannot decide, so the next replacer is asked.
     */
    data object Indecisive : ReplacementInstruction {
      override val isFinal: Boolean
        get() = false
    }

    /* used if no replacer returns a final instruction for that node */
    data object Unknown : ReplacementInstruction {
      override val isFinal: Boolean
        get() = false
    }
  }

  /**
   * Based on the previous ([currentTestNode]), and the new version ([newTestTree]),
   * decide how the node is to be replaced.
   */
  fun findReplacingTestTreeNode(currentTestNode: TestNodeEntity, newTestTree: TestTreeEntity) : ReplacementInstruction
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
