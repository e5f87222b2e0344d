/*
 * Tests how run requests become nodes and how launch processors are ordered, plus command-line
 * launching, dependencies, env files and default output publishing. Test-only contributions are
 * restricted to the ORDERED type and record what they see in the shared seen list, which the
 * ordering test compares after a run. stderrOf captures what a block logs to System.err, so that
 * failures reported only in the log can be asserted on. The ordering and cycle tests delete their
 * contributions afterwards, so later runs are not affected.
 */
package fleet.workspace.run

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.run.api.*
import fleet.common.run.api.RunNodeStatus.*
import fleet.common.run.impl.TerminalOwnerEntity
import fleet.common.user.UserEntity
import fleet.kernel.*
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.workspace.run.TestHost.attach
import fleet.workspace.run.TestHost.commandLine
import fleet.workspace.run.TestHost.finished
import fleet.workspace.run.TestHost.lines
import fleet.workspace.run.TestHost.run
import fleet.workspace.run.api.*
import fleet.workspace.run.impl.CommandLineLauncher
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.future.await
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.Collections

/**
 * The test processors act only on tasks of this type and pass every other task through unchanged.
 */
private val ORDERED = TaskType("test-run-order")
/**
 * Synchronized because the job started by the z output processor appends from another thread.
 */
private val seen: MutableList<String> = Collections.synchronizedList(mutableListOf())

interface TagPreprocessor : RunTaskPreprocessor {
  var tag: String
  // Appends its tag to TAGS, so processors running in order a, b, c give abc; the new environment
  // holds TAGS alone.
  override suspend fun preprocess(runTask: RunTask) = if (runTask.type != ORDERED) runTask
    else runTask.copy(environment = mapOf("TAGS" to runTask.environment["TAGS"].orEmpty() + tag))
}

interface TagOutputProcessor : RunTaskOutputProcessor {
  var tag: String
  override suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult {
    if (runTask.type != ORDERED) return OutputProcessingResult(previousOutput)
    // Records the TAGS seen at output time together with its own tag.
    seen += "${runTask.environment["TAGS"]}:$tag"
    // Only tag z returns a job, which adds job after 300 ms, so the test can see whether
    // completion waits for it.
    return OutputProcessingResult(previousOutput, if (tag == "z") CoroutineScope(Dispatchers.Default).launch { delay(300); seen += "job" } else null)
  }
}

interface TagCompletionProcessor : RunTaskCompletionProcessor {
  /**
   * Records the node's status when completion processing runs.
   */
  override suspend fun process(runTask: RunTask, runNodeEntity: RunNodeEntity) { seen += "${runNodeEntity.status}" }
}

interface SelfDependency : RunTaskPreprocessor {
  /**
   * Makes every task of its type depend on itself, which the cycle test expects to fail.
   */
  override suspend fun preprocess(runTask: RunTask) = runTask.copy(dependencies = listOf(runTask))
}

class RunTasksTest {
  private val RunNodeEntity.nodes get() = (this as SequentialRunNodeEntity).nodes

  /**
   * System.err is restored in finally, even if f throws; the captured text is then echoed to the
   * real stderr and returned.
   */
  private suspend fun stderrOf(f: suspend () -> Unit): String {
    val err = System.err
    val buffer = ByteArrayOutputStream().also { System.setErr(PrintStream(it, true)) }
    try { f() } finally { System.setErr(err) }
    return buffer.toString().also(err::print)
  }

  @Test
  fun `requests - one with an error is skipped, a node is attached with its identity and terminal owner, none without a requestor`() = runBlocking {
    TestHost.pluginScope
    // One dependency plus the task itself gives the node two children.
    val task = commandLine("test-run-request", "true", dependencies = listOf(commandLine("test-run-rdep", "true")))
    val (failed, request) = change {
      // The first request has error set to no, and the second has no error; both have a requestor.
      listOf("no", null).map { e -> newShared(RunTaskRequestEntity::class) { runTask = task; requestor = newShared(UserEntity::class) {}; error = e } }
    }
    val node = withTimeout(10_000) { waitForNotNull { request.runNodeEntity } }
    // The node is registered as the latest root of the request's identity.
    assertEquals(node, request.sharedRunNodeIdentity?.latestRoot)
    assertEquals(request.requestor, lookupOne(TerminalOwnerEntity::terminal, node)?.owner)
    // Both children are checked as well, since they appear after the root.
    withTimeout(10_000) { waitFor { node.nodes.size == 2 && node.nodes.all { lookupOne(TerminalOwnerEntity::terminal, it)?.owner == request.requestor } } }
    // A request with an error never gets a node.
    assertNull(failed.runNodeEntity)
    // an intercepted task is requested by the plug-in, with no requestor
    val log = stderrOf {
      // The collector emits the task as intercepted, so the plug-in makes the request itself, with
      // no requestor.
      val root = collector("test-run-intercept", MutableStateFlow(emptyList()), flowOf(task))
      val intercepted = withTimeout(10_000) { waitForNotNull { lookupOne(RunTaskRequestEntity::runTask, task.withLocation(root))?.runNodeEntity } }
      assertEquals(SUCCEED, finished(intercepted).status)
      // Gives late exceptions time to reach the captured stderr.
      delay(300)
    }
    assertFalse("Exception" in log, log)
  }

  @Test
  fun `launch - processors by type then all by order, completion after output processors, no launcher`() = runBlocking {
    val contributions = change {
      // Preprocessors run by type first and then by order: a(1), b(2) for ORDERED, then c for all
      // types, giving TAGS abc. Output processors run x (no order set), y(1), then z for all
      // types.
      listOf(new(CommandLineLauncher::class) { type = ORDERED },
             new(TagPreprocessor::class) { type = ORDERED; order = 2; tag = "b" },
             new(TagPreprocessor::class) { type = ORDERED; order = 1; tag = "a" },
             new(TagPreprocessor::class) { type = ALL_RUN_CONFIGURATIONS; order = 0; tag = "c" },
             new(TagOutputProcessor::class) { type = ALL_RUN_CONFIGURATIONS; order = 0; tag = "z" },
             new(TagOutputProcessor::class) { type = ORDERED; order = 1; tag = "y" },
             new(TagOutputProcessor::class) { type = ORDERED; tag = "x" },
             new(TagCompletionProcessor::class) { type = ORDERED })
    }
    try {
      assertEquals(SUCCEED, finished(run(commandLine("test-run-order", "true").copy(type = ORDERED))).status)
      // Waits until all five entries are in, including the delayed job.
      withTimeout(10_000) { while (seen.size < 5) delay(20) }
      // job comes before SUCCEED, so completion processing waits for z's job.
      assertEquals(listOf("abc:x", "abc:y", "abc:z", "job", "SUCCEED"), seen)
    }
    finally {
      // Deleted even if the run fails, so that later tests launch tasks of this type without them.
      change { contributions.forEach { it.delete() } }
    }
    val none = TaskType("test-run-none")
    // No launcher exists for this type, so the run fails and the reason goes to stderr.
    val log = stderrOf { assertEquals(FAILED, finished(run(commandLine("none", "true").copy(type = none))).status) }
    assertTrue("Cannot find launcher for $none" in log, log)
  }

  @Test
  fun `command line - STOPPED destroys the process, a blank program fails`() = runBlocking {
    val root = run(commandLine("test-run-sleep", "sleep", "30"))
    // The root is a sequential node; its first child is the process leaf.
    val leaf = withTimeout(10_000) { waitForNotNull { root.nodes.firstOrNull() } }
    // The OS process is found by pid so that its exit can be awaited.
    val process = ProcessHandle.of(leaf.getProcessInfoEntity()!!.pid).get()
    assertTrue(process.isAlive)
    // Stopping the leaf is enough to stop the root.
    change { leaf.status = STOPPED }
    assertEquals(STOPPED, finished(root).status)
    // The process is actually destroyed, not just marked stopped.
    withTimeout(10_000) { process.onExit().await() }
    // A program of only a space counts as no program.
    val blank = finished(run(commandLine("test-run-blank", " ")))
    assertEquals(FAILED, blank.status)
    assertEquals(listOf("No program specified."), lines(attach(blank), 1))
  }

  @Test
  fun `dependencies - run in order, a failed one stops the rest, a cycle fails`() = runBlocking {
    val ok = finished(run(commandLine("test-run-deps", "echo", "three", dependencies = listOf(
      commandLine("test-run-d1", "echo", "one"), commandLine("test-run-d2", "echo", "two")))))
    assertEquals(SUCCEED, ok.status)
    // Dependencies run first, in the order they are listed, and then the task.
    assertEquals(listOf("test-run-d1", "test-run-d2", "test-run-deps"), ok.nodes.map { it.title })
    // f1 runs false and fails.
    val failed = run(commandLine("test-run-fdeps", "echo", "three", dependencies = listOf(
      commandLine("test-run-f1", "false"), commandLine("test-run-f2", "echo", "two"))))
    // the status runTasks stores once it ends
    withTimeout(10_000) { waitFor { Db.get(failed.eid, "status") == FAILED } }
    // f2 never starts after f1 fails.
    assertEquals(listOf("test-run-f1"), failed.nodes.map { it.title })
    val cyclic = TaskType("test-run-cycle")
    val self = change { new(SelfDependency::class) { type = cyclic } }
    val log = stderrOf { assertEquals(FAILED, finished(run(commandLine("test-run-self", "true").copy(type = cyclic))).status) }
    // Removed before asserting, so the cycle rule does not stay active if the assertion fails.
    change { self.delete() }
    assertTrue("Cannot run task 'test-run-self' because it depends on itself" in log, log)
  }

  @Test
  fun `env file - added under the task's variables, an unreadable one changes nothing`() = runBlocking {
    // The file sets FOO=1 and BAR=x.
    val file = File.createTempFile("test-run", ".env").apply { writeText("FOO=1\nBAR=x\n"); deleteOnExit() }
    // The escaped dollars reach sh, which expands them; the task's own FOO is 2.
    val task = commandLine("test-run-env", "sh", "-c", "echo \$FOO \$BAR").copy(environment = mapOf("FOO" to "2"))
    suspend fun output(path: String) = lines(attach(finished(run(task.copy(envFile = FileAddress(TestHost.tmp.hostId, ProtocolPath(path)))))), 1)
    // The task's FOO=2 wins over the file's FOO=1, while BAR comes from the file.
    assertEquals(listOf("2 x"), output(file.path))
    // With the file unreadable, BAR is unset and the empty expansion disappears, so echo prints
    // just 2.
    assertEquals(listOf("2"), output(file.path + ".missing"))
  }

  @Test
  fun `publishing - without a publisher a StandardOutputEntity gets stdout and stderr`() = runBlocking {
    val leaf = finished(run(commandLine("test-run-publish", "sh", "-c", "echo out; echo err >&2"))).nodes.single()
    // With no publisher contributed, the leaf gets a StandardOutputEntity.
    assertNotNull(lookupOne(StandardOutputEntity::entityWithOutput, leaf))
    // Sorted because stdout and stderr can arrive in either order.
    assertEquals(listOf("err", "out"), lines(attach(leaf), 2).sorted())
  }
}
