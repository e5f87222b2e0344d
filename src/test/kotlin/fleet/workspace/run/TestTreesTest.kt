/*
 * Checks how the host builds, settles, feeds and reruns a run's test tree. A test-only output
 * processor reports a fixed FooSuite and FooTest tree for runs titled tt-tree*. The plugin lazy
 * loads that processor and two test node replacers once TestHost's run plug-in is up. Each fooTest
 * call starts a fresh tt-tree run, so tests share no tree. rerun links a test node to a new run
 * request through a rerun context and waits for the host to consume that context.
 */
package fleet.workspace.run

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookupOne
import fleet.common.run.api.*
import fleet.common.run.api.test.*
import fleet.common.run.api.test.TestNodeType.*
import fleet.common.run.api.test.TestingState.*
import fleet.common.run.impl.test.FailedTestNodeRerunEntity
import fleet.common.run.impl.test.RerunTestNodeContextEntity
import fleet.common.run.impl.traverse
import fleet.common.user.UserEntity
import fleet.kernel.*
import fleet.kernel.plugins.*
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.RunTask
import fleet.util.openmap.SerializableKey
import fleet.workspace.run.api.*
import fleet.workspace.run.api.test.*
import fleet.workspace.topology.workspaceService
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.emptyFlow
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/**
 * Its name is what the second replacer uses to match a test node across runs.
 */
data class TestName(val name: String) : TestNodeMetadata<TestName> {
  override val key get() = KEY
  companion object { val KEY = SerializableKey<TestName, TestNodeMetadataDomain>("tt-name") }
}

/** A test framework's part: runs titled tt-tree* report FooTest; on a rerun testBar passes. */
interface TreeReporter : RunTaskOutputProcessor {
  override suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult {
    if (runTask.title.startsWith("tt-tree")) change {
      shared {
        createTestTree(TEST_SUITE, previousOutput.runNodeEntity, runTask) {
          title = "FooSuite"; status = RUNNING
          addChild(LocalTestId("foo"), TEST_SUITE) {
            title = "FooTest"; status = RUNNING
            addChild(LocalTestId("bar"), TEST_CASE) {
              // Only the exact title tt-tree fails testBar; tt-tree-rerun passes it.
              title = "FooTest.testBar"; status = if (runTask.title == "tt-tree") FAILED else PASSED
              addMetadata(TestName("bar"))
              // The first test reads back bar, so this second value under the same key does not
              // replace the first.
              addMetadata(TestName("dup"))
            }
            // testBaz is left RUNNING and the blank case gets no status; the first test expects
            // both to be STOPPED once the run ends.
            addChild(LocalTestId("baz"), TEST_CASE) { title = "FooTest.testBaz"; status = RUNNING }
            addChild(LocalTestId("blank"), TEST_CASE) { title = " " }
          }
        }
      }
    }
    return OutputProcessingResult(previousOutput)
  }
}

class TestTreesTest {
  companion object {
    val plugin: PluginScope by lazy {
      TestHost.pluginScope
      loadPlugin(object : Plugin<Unit> {
        override val key = object : Plugin.Key<Unit> {}
        override fun ContributionScope.load(pluginScope: PluginScope) {
          // Registered for every run configuration type; the title check in processOutput does the
          // filtering.
          new(TreeReporter::class) { type = ALL_RUN_CONFIGURATIONS }
          // The first knows no test, so the second must be asked too.
          testNodeReplacer(CommandLineTask.TYPE) { object : IdentifierBasedTestNodeReplacer<String> { override fun getRunIndependentIdentifier(node: TestNodeEntity) = null } }
          // Matches test nodes by TestName, so a rerun's testBar can take the original's place.
          testNodeReplacer(CommandLineTask.TYPE) { object : IdentifierBasedTestNodeReplacer<String> { override fun getRunIndependentIdentifier(node: TestNodeEntity) = node.metadata[TestName.KEY]?.name } }
        }
      }, CoroutineScope(Dispatchers.Default))
    }

    /** FooTest of a tt-tree run, once the run has ended and its tree is settled. */
    suspend fun fooTest(): TestNodeEntity {
      plugin
      val node = TestHost.finished(TestHost.run(TestHost.commandLine("tt-tree", "echo")))
      // single fails unless exactly one tree hangs off the node and its descendants, and unless
      // FooSuite has exactly one child.
      val foo = node.traverse().flatMap { it.testTrees }.single().root.childNodes.single()
      // Statuses can still change after the run ends, so this waits for FooTest to leave RUNNING.
      withTimeout(10_000) { waitFor { foo.status != RUNNING } }
      return foo
    }

    fun child(foo: TestNodeEntity, title: String) = foo.childNodes.single { it.title == title }

    suspend fun rerun(test: TestNodeEntity, title: String): RunNodeEntity {
      val request = change {
        newShared(RunTaskRequestEntity::class) { runTask = TestHost.commandLine(title, "echo"); requestor = newShared(UserEntity::class) {} }
      }
      val context = change {
        newShared(RerunTestNodeContextEntity::class) {}.also {
          it[Attribute<TestNodeEntity>("testNode")] = test
          it[Attribute<RunTaskRequestEntity>("runTaskRequestEntity")] = request
        }
      }
      // The host deletes the context once it has taken up the rerun. Only then is runNodeEntity
      // expected, hence the !! below.
      withTimeout(10_000) { waitFor { !context.exists() } }
      return request.runNodeEntity!!
    }
  }

  @Test
  fun `a run's test tree is built as reported and settled when the run ends`() = runBlocking {
    val foo = fooTest()
    // Titles lose the FooTest. prefix, and the blank one shows as Unnamed.
    assertEquals(setOf("testBar", "testBaz", "Unnamed"), foo.childNodes.map { it.title }.toSet())
    assertEquals(FAILED, child(foo, "testBar").status)
    assertEquals(STOPPED, child(foo, "testBaz").status)
    assertEquals(STOPPED, child(foo, "Unnamed").status)
    // One FAILED child makes FooTest FAILED.
    assertEquals(FAILED, foo.status)
    assertEquals(TestName("bar"), child(foo, "testBar").metadata[TestName.KEY])
    child(foo, "testBar").modify { addMetadata(TestName("new"), replace = true) }
    assertEquals(TestName("new"), child(foo, "testBar").metadata[TestName.KEY])
  }

  @Test
  fun `a test node's stdout and stderr reach its output, stderr in red`() = runBlocking {
    val bar = child(fooTest(), "testBar")
    bar.appendStdout("out\n")
    bar.appendStderr("err")
    // Expects stdout unchanged and stderr between the ANSI red and reset codes, once four
    // non-empty lines have arrived.
    assertEquals("out\u001b[31merr\u001b[0m", TestHost.lines(workspaceService(AttachApiRemoteApiDescriptorImpl!!)!!.attach(bar.uid, emptyFlow(), 0), 4).joinToString(""))
  }

  @Test
  fun `a rerun without tests marks the original, a rerun with the test replaces it`() = runBlocking {
    val foo = fooTest()
    val bar = child(foo, "testBar")
    val plain = rerun(bar, "tt-plain")
    // With no tests in its output, the rerun marks the original SKIPPED and records the new run
    // against it.
    assertEquals(SKIPPED, bar.status)
    assertEquals(plain, lookupOne(FailedTestNodeRerunEntity::originalNode, bar)?.failedRunNodeEntity)

    rerun(bar, "tt-tree-rerun")
    // A rerun that reports the test replaces the old node with a PASSED one in the same tree.
    // FooTest, now with no failed child, becomes STOPPED.
    assertFalse(bar.exists())
    val newBar = child(foo, "testBar")
    assertEquals(PASSED, newBar.status)
    assertEquals(foo.tree, newBar.tree)
    assertEquals(STOPPED, foo.status)
    withTimeout(10_000) { waitFor { !plain.exists() } }
  }
}
