/*
 * Runs tasks through TestHost and checks four things: that Alacritty runs end by their exit code
 * and show their output, that stopping a node kills its OS process, that verbose process info
 * follows a shell's working directory as input arrives, and that ProcessInfoPostProcessor returns
 * the output untouched without the verbose flag. processInfo waits up to ten seconds for the first
 * child of a sequential run node to get a ProcessInfoEntity.
 */
package fleet.workspace.run

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.exec.ExecApiProcess
import fleet.common.run.api.ProcessInfoEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.SequentialRunNodeEntity
import fleet.common.run.api.StdinCommand
import fleet.common.run.api.getProcessInfoEntity
import fleet.kernel.change
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.protocol.run.AlacrittyTask
import fleet.protocol.run.CommandLineTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.impl.processInfo.ProcessInfoPostProcessor
import fleet.workspace.topology.workspaceHostId
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class AlacrittyTest {
  /**
   * Reuses the command-line task and changes only its type, so the same program runs under
   * Alacritty.
   */
  private fun alacritty(title: String, program: String, vararg args: String) =
    TestHost.commandLine(title, program, *args).copy(type = AlacrittyTask.TYPE)

  // A run's node is sequential; its process is that of its one child.
  private suspend fun processInfo(node: RunNodeEntity) =
    withTimeout(10_000) { waitForNotNull { (node as SequentialRunNodeEntity).nodes.firstOrNull()?.getProcessInfoEntity() } }

  @Test
  fun `an Alacritty task shows its output and ends by its exit code`() = runBlocking {
    val node = TestHost.finished(TestHost.run(alacritty("alacritty echo", "echo", "hi")))
    assertEquals(RunNodeStatus.SUCCEED, node.status)
    assertEquals(listOf("hi"), TestHost.lines(TestHost.attach(node), 1))
    // The false program exits with a non-zero code, so the node ends FAILED.
    assertEquals(RunNodeStatus.FAILED, TestHost.finished(TestHost.run(alacritty("alacritty false", "false"))).status)
  }

  @Test
  fun `stopping an Alacritty run destroys its process`() = runBlocking {
    val node = TestHost.run(alacritty("alacritty sleep", "sleep", "30"))
    val info = processInfo(node)
    // The OS handle comes from the pid, so the process's exit can be awaited apart from the run
    // node.
    val process = ProcessHandle.of(info.pid).get()
    change { info.runNodeEntity.status = RunNodeStatus.STOPPED }
    // The process may take time to exit after the stop, so the test waits up to ten seconds before
    // checking it.
    withTimeout(10_000) { process.onExit().await() }
    assertFalse(process.isAlive)
  }

  @Test
  fun `a verbose run follows the working directory of its process as lines are sent`() = runBlocking {
    // The root working directory, a pty shell and the VERBOSE_PROCESS_INFO meta flag are set, so
    // that a later cd shows up in the ProcessInfoEntity's cwd.
    val task = TestHost.commandLine("verbose sh", "sh").copy(
      workingDir = FileAddress(workspaceHostId, ProtocolPath("/")), task = Json.encodeToJsonElement(CommandLineTask("sh", pty = true)),
      meta = mapOf("VERBOSE_PROCESS_INFO" to "true"))
    val node = TestHost.run(task)
    val info = processInfo(node)
    // Stdin reaches the shell only through an attach, so the attach keeps collecting until cwd
    // changes and is then cancelled.
    val attached = launch { TestHost.attach(node, flowOf(StdinCommand("cd /tmp\n".toByteArray()))).collect {} }
    withTimeout(10_000) { waitFor { info.cwd == "/tmp" } }
    attached.cancel()
    // The shell keeps waiting for input, so the node is stopped to end its process.
    change { info.runNodeEntity.status = RunNodeStatus.STOPPED }
  }

  @Test
  fun `without verbose process info the output passes unchanged`() = runBlocking {
    // The ProcessInfoEntity is made directly for the current JVM's pid, and no process is
    // launched.
    val (node, _) = change {
      val node = RunNodeEntity("not verbose")
      node to ProcessInfoEntity(ProcessHandle.current().pid(), node, "sh", emptyList(), TestHost.tmp)
    }
    // The process's channels are never read; assertSame checks that the very same RunOutput object
    // comes back, not a wrapped copy.
    val output = RunOutput(node, ExecApiProcess(1, Channel(), Channel(), Channel(), Channel(), CompletableDeferred(), true))
    // single fails if the plug-in contributed no ProcessInfoPostProcessor or more than one.
    val processor = byEntityType(ProcessInfoPostProcessor::class).single()
    assertSame(output, processor.processOutput(TestHost.commandLine("not verbose", "sh"), output).newOutput)
  }
}
