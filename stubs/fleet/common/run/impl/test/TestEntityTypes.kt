// Part of the host stand-in: the attributes of test trees and nodes, reruns, and node state upkeep.
package fleet.common.run.impl.test

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.get
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.api.test.LocalTestId
import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestNodeMetadataDomain
import fleet.common.run.api.test.TestNodeType
import fleet.common.run.api.test.TestTreeEntity
import fleet.common.run.api.test.TestingState
import fleet.kernel.SharedChangeScope
import fleet.kernel.SharedEntity
import fleet.protocol.run.RunTask
import fleet.util.UID
import fleet.util.openmap.SerializableOpenMap

object TestTreeEntityType : EntityType<TestTreeEntity>(TestTreeEntity::class) {
  val task = attr<RunTask>("runTask")
  val producedBy = attr<RunNodeEntity>("producedBy")
  val root = attr<TestNodeEntity>("root")
}

object TestNodeEntityType : EntityType<TestNodeEntity>(TestNodeEntity::class) {
  val type = attr<TestNodeType>("type")
  val originalKey = attr<Pair<UID, LocalTestId>>("originalKey")
  val currentKey = attr<Pair<UID, LocalTestId>>("currentKey")
  val producedBy = attr<RunNodeEntity?>("producedBy")
  val tree = attr<TestTreeEntity>("tree")
  val title = attr<String>("title")
  val status = attr<TestingState?>("status")
  val duration = attr<Long?>("duration")
  val visible = attr<Boolean?>("visible")
  val childNodes = attr<Set<TestNodeEntity>>("childNodes")
  val detachedNodes = attr<Set<TestNodeEntity>>("detachedNodes")
  val metadata = attr<SerializableOpenMap<TestNodeMetadataDomain>?>("metadata")
  val order = attr<Long>("order")
  val replacingNode = attr<UID>("replacingNode")
}

/** Records that the rerun of [originalNode] ended without a test node to replace it. */
interface FailedTestNodeRerunEntity : SharedEntity {
  @CascadeDeleteBy
  var originalNode: TestNodeEntity
  var failedRunNodeEntity: RunNodeEntity
}

/** The rerun of [testNode] that [runTaskRequestEntity] asked for. */
interface RerunTestNodeContextEntity : SharedEntity {
  @CascadeDeleteBy
  val testNode: TestNodeEntity
  val runTaskRequestEntity: RunTaskRequestEntity
}

val TestNodeEntity.producedBy: RunNodeEntity? get() = this[TestNodeEntityType.producedBy]

val TestTreeEntity.producedBy: RunNodeEntity get() = this[TestTreeEntityType.producedBy]

/** Nodes are shown unless a modifier hides them. */
val TestNodeEntity.visible: Boolean get() = this[TestNodeEntityType.visible] ?: true

val TestNodeEntity.order: Long get() = this[TestNodeEntityType.order]

/** The descendants of this node, each after its own children, then the node itself if [includeCurrent]. */
fun TestNodeEntity.traverse(includeCurrent: Boolean = false): List<TestNodeEntity> =
  childNodes.flatMap { it.traverse(includeCurrent = true) } + if (includeCurrent) listOf(this) else emptyList()

/** Gives a node with children the state its children add up to; a leaf keeps its own. */
fun SharedChangeScope.refreshNodeState(node: TestNodeEntity) {
  val states = node.childNodes.map { it.status }.toSet()
  if (states.isEmpty()) return
  node[TestNodeEntityType.status] = when {
    TestingState.FAILED in states -> TestingState.FAILED
    TestingState.RUNNING in states -> TestingState.RUNNING
    TestingState.STOPPED in states -> TestingState.STOPPED
    TestingState.NOT_STARTED in states -> if (states.size == 1) TestingState.NOT_STARTED else TestingState.RUNNING
    states == setOf(TestingState.SKIPPED) -> TestingState.SKIPPED
    else -> TestingState.PASSED
  }
}

/** Refreshes the state of each ancestor of [node], nearest first. */
fun SharedChangeScope.refreshAncestorNodeStates(node: TestNodeEntity) {
  generateSequence(node.parent) { it.parent }.forEach { refreshNodeState(it) }
}
