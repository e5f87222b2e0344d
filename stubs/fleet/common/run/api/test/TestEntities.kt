// Part of the host stand-in: test trees and their nodes, as run plug-ins report them.
package fleet.common.run.api.test

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.get
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.output.EntityWithOutput
import fleet.common.run.impl.test.TestNodeEntityType
import fleet.common.run.impl.test.TestTreeEntityType
import fleet.kernel.SharedEntity
import fleet.protocol.run.RunTask
import fleet.util.UID
import fleet.util.openmap.SerializableKey
import fleet.util.openmap.SerializableOpenMap
import kotlinx.serialization.Serializable

enum class TestingState { NOT_STARTED, RUNNING, PASSED, FAILED, SKIPPED, STOPPED }

enum class TestNodeType { TEST_SUITE, TEST_CASE }

/** A test's id within its tree. */
@Serializable
data class LocalTestId(val id: String) {
  companion object {
    fun random(): LocalTestId = LocalTestId(UID.random().id)
  }
}

interface TestNodeMetadataDomain

interface TestNodeMetadata<T> {
  val key: SerializableKey<T, TestNodeMetadataDomain>
}

interface TestTreeEntity : SharedEntity {
  val root: TestNodeEntity
  val runTask: RunTask
}

interface TestNodeEntity : EntityWithOutput {
  val title: String
  val type: TestNodeType
  val duration: Long?
  val tree: TestTreeEntity
  val childNodes: Set<TestNodeEntity>

  /** A node nobody has reported on yet has not started. */
  val status: TestingState get() = this[TestNodeEntityType.status] ?: TestingState.NOT_STARTED

  val metadata: SerializableOpenMap<TestNodeMetadataDomain>
    get() = this[TestNodeEntityType.metadata] ?: SerializableOpenMap.empty()

  val id: LocalTestId get() = this[TestNodeEntityType.currentKey].second

  /** The node that lists this one among its children. */
  val parent: TestNodeEntity? get() = entities(TestNodeEntityType.childNodes, this).firstOrNull() as TestNodeEntity?
}

/** The test trees that [this] run node produced. */
val RunNodeEntity.testTrees: List<TestTreeEntity>
  get() = entities(TestTreeEntityType.producedBy, this).filterIsInstance<TestTreeEntity>()

/** This node, then its descendants, depth first. */
fun TestNodeEntity.traverse(): Sequence<TestNodeEntity> = sequence {
  yield(this@traverse)
  childNodes.forEach { yieldAll(it.traverse()) }
}
