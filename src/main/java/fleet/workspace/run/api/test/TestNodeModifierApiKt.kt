/*
 * Builds and edits test trees inside a shared change scope. createTestTree creates a root node and
 * a tree entity under one random UID, then links them to each other. All edits go through an
 * anonymous TestNodeModifier bound to one scope and one node. modify opens its own change and
 * shared block, while createTestTree and modifyTestNode need the caller's SharedChangeScope.
 * Output goes to a PtyOutputEntity that a worker creates for each test node without a
 * TerminalOutputEntity, and appendStdout suspends until that entity exists.
 */
package fleet.workspace.run.api.test

import com.jetbrains.rhizomedb.lookupOne

import fleet.api.exec.ExecApiProcess
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.test.LocalTestId
import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestNodeMetadata
import fleet.common.run.api.test.TestNodeMetadataDomain
import fleet.common.run.api.test.TestNodeType
import fleet.common.run.api.test.TestTreeEntity
import fleet.common.run.api.test.TestingState
import fleet.common.run.impl.test.TestNodeEntityType
import fleet.common.run.impl.test.TestTreeEntityType
import fleet.common.run.impl.test.visible
import fleet.common.run.impl.test.producedBy
import fleet.kernel.Durable
import fleet.kernel.SharedChangeScope
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.shared
import fleet.kernel.waitForNotNull
import fleet.kernel.withKey
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.util.UID
import fleet.util.logging.KLoggers
import fleet.util.openmap.SerializableKey
import fleet.workspace.run.api.PtyOutputEntity
import fleet.workspace.run.api.TerminalOutputEntity

import kotlin.text.Charsets

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel

private val logger by lazy { KLoggers.logger { } }

fun SharedChangeScope.createTestTree(type: TestNodeType,
                                     producedBy: RunNodeEntity,
                                     task: RunTask,
                                     modifier: (TestNodeModifier.() -> Unit) = {}): TestTreeEntity {
  val treeUID = UID.random()
  return withKey(treeUID) {
    val rootNode = new(TestNodeEntityType) {
      val testId = LocalTestId.random()
      this[TestNodeEntityType.type] = type
      // Both keys start as the pair of tree UID and root test id; addChild copies the UID half, so
      // every descendant carries the tree's UID.
      this[TestNodeEntityType.originalKey] = treeUID to testId
      this[TestNodeEntityType.currentKey] = treeUID to testId
      this[TestNodeEntityType.producedBy] = producedBy
    }
    new(TestTreeEntityType) {
      this[Durable.Id] = treeUID
      this[TestTreeEntityType.task] = task
      this[TestTreeEntityType.producedBy] = producedBy
      this[TestTreeEntityType.root] = rootNode
    }.also {
      // The root is created before the tree, so its tree link can only be set here; the modifier
      // runs after this, so children it adds can read node.tree.
      rootNode[TestNodeEntityType.tree] = it
      testNodeModifier(this, rootNode).modifier()
    }
  }
}

suspend fun <T> TestNodeEntity.modify(modifier: TestNodeModifier.() -> T): T =
  change {
    shared {
      modifyTestNode(this@modify, modifier)
    }
  }

fun <T> SharedChangeScope.modifyTestNode(node: TestNodeEntity, modifier: TestNodeModifier.() -> T): T {
  return testNodeModifier(this, node).modifier()
}

/**
 * Uses the metadata's own key; with replace false, an existing entry is kept and only a warning is
 * logged.
 */
fun <T> TestNodeModifier.addMetadata(metadata: T, replace: Boolean = false) where T : TestNodeMetadata<@UnsafeVariance T> {
  addMetadata(metadata.key, metadata, replace)
}

private fun testNodeModifier(scope: SharedChangeScope, node: TestNodeEntity): TestNodeModifier = object : TestNodeModifier {
  override val node: TestNodeEntity = node
  override var title: String
    get() = node.title
    set(value) = with(scope) {
      // Only TEST_CASE titles are trimmed against the parent's title: parent "pkg.Foo" and value
      // "pkg.Foo.bar  baz" give "bar baz", and a blank result becomes "Unnamed".
      val presentableTitle = if (node.type == TestNodeType.TEST_CASE) {
        toPresentableName(value, node.parent?.title)
      }
      else value
      node[TestNodeEntityType.title] = presentableTitle ?: "Unnamed"
    }

  override var status: TestingState
    get() = node.status
    set(value) = with(scope) {
      node[TestNodeEntityType.status] = value
    }

  override var duration: Long?
    get() = node.duration
    set(value) = with(scope) {
      node[TestNodeEntityType.duration] = value
    }

  override var visible: Boolean
    get() = node.visible
    set(value) = with(scope) {
      node[TestNodeEntityType.visible] = value
    }

  // The child's key reuses the parent's tree UID with the given id, and producedBy falls back to
  // the parent's when null; the modifier then runs on the child and its result is returned.
  override fun <T> addChild(id: LocalTestId, type: TestNodeType, order: Long, producedBy: RunNodeEntity?, modifier: TestNodeModifier.() -> T): T {
    val newChild = with(scope) {
      withKey(id) {
        new(TestNodeEntityType) {
          this[TestNodeEntityType.originalKey] = node[TestNodeEntityType.originalKey].first to id
          this[TestNodeEntityType.currentKey] = node[TestNodeEntityType.currentKey].first to id
          this[TestNodeEntityType.type] = type
          this[TestNodeEntityType.order] = order
          this[TestNodeEntityType.producedBy] = producedBy ?: node.producedBy
          this[TestNodeEntityType.tree] = node.tree
        }
      }
    }
    // The child exists before this call but is not in the parent's childNodes until it runs.
    scope.add(node, TestNodeEntityType.childNodes, newChild)
    return testNodeModifier(scope, newChild).modifier()
  }

  override fun <T : Any> addMetadata(key: SerializableKey<T, TestNodeMetadataDomain>, metadata: T, replace: Boolean) {
    // A duplicate key without replace writes nothing; assoc otherwise overwrites the entry for
    // that key.
    if (node.metadata.contains(key) && !replace) {
      logger.warn { "Tried to add duplicate metadata of key ${key.key} to tree node with id ${node.id}" }
    }
    else with(scope) {
      node[TestNodeEntityType.metadata] = node.metadata.assoc(key, metadata)
    }
  }
}

suspend fun TestNodeEntity.appendStderr(message: String) {
  // Wraps the message in ANSI red and reset sequences, sent as three separate writes to stdout.
  appendStdout("\u001b[31m")
  appendStdout(message)
  appendStdout("\u001b[0m")
}

/**
 * Each "\n" becomes "\n\r" so the terminal also returns to column zero after every line break.
 */
suspend fun TestNodeEntity.appendStdout(message: String) {
  // Suspends until the output worker has created a PtyOutputEntity for this node.
  val output = waitForNotNull {
    lookupOne(PtyOutputEntity::entityWithOutput, this)
  }
  (output.execApiProcess.stdout as SendChannel<Blob>).send(
    Blob(
      message
        .replace("\n", "\n\r")
        .toByteArray(Charsets.UTF_8)
    )
  )
}

// Drops the parent's name prefix and collapses whitespace; null if nothing readable remains.
private fun toPresentableName(name: String, parentName: String?): String? {
  // The prefix is stripped only when the name is longer than the parent name, so a name equal to
  // the parent's is kept whole.
  val processedName = if (parentName != null && name.startsWith(parentName) && name != parentName) {
    name.substring(parentName.length).trimStart('.')
  }
  else name
  // For example, "  a\t b " becomes "a b"; an all-whitespace name yields null.
  return processedName.trim().replace("""\s+""".toRegex(), " ")
    .ifBlank { null }
}

/**
 * The filter skips nodes that already have a TerminalOutputEntity, so only the others get a
 * PtyOutputEntity.
 */
internal fun ContributionScope.createTestNodeOutputWorker() = worker {
  filter(each(TestNodeEntityType)) {
    lookupOne(TerminalOutputEntity::entityWithOutput, it) == null
  }.launchOnEach { node ->
    val fakeProcess = ExecApiProcess(Channel(Channel.BUFFERED), Channel(Channel.BUFFERED))
    change {
      // Ties the output entity to this node and to the contributor's scope.
      PtyOutputEntity(fakeProcess, node, contributorScope)
    }
  }
}
