/*
 * Covers attaching to run output: replaying finished output after a timestamp, sending stdin to a
 * PTY process, reading a parent's and its dependencies' output in order, and attaching to nodes
 * that have no output. The last test writes to StandardOutputEntity directly and checks per-entity
 * line numbering, stderr colouring and trimming to the OutputBufferLines setting. That setting is
 * changed temporarily and put back in a finally block.
 */
package fleet.workspace.run

import fleet.api.exec.TerminalColor
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.SequentialRunNodeEntity
import fleet.common.run.api.StdinCommand
import fleet.common.run.impl.OutputBufferLines
import fleet.common.settings.querySettingKeyOnHost
import fleet.common.settings.setSetting
import fleet.kernel.change
import fleet.protocol.run.CommandLineTask
import fleet.workspace.run.api.StandardOutputEntity
import fleet.workspace.run.api.appendStderr
import fleet.workspace.run.api.appendStdout
import fleet.workspace.topology.workspaceHostId
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class OutputAttachTest {
  @Test
  fun `attaching to a finished run replays its lines, after the given timestamp only`() = runBlocking {
    // The doubled backslashes pass a literal \n to printf, which turns it into a newline, giving
    // two lines.
    val node = TestHost.finished(TestHost.run(TestHost.commandLine("attach printf", "printf", "a\\nb\\n")))
    assertEquals(listOf("a", "b"), TestHost.lines(TestHost.attach(node), 2))
    // Line a has timestamp 1, so asking for lines after 1 leaves only b.
    assertEquals(listOf("b"), TestHost.lines(TestHost.attach(node, lastTimestamp = 1), 1))
  }

  @Test
  fun `stdin sent through the attach reaches a PTY process`() = runBlocking {
    // The JSON payload is replaced so that cat runs with pty = true.
    val task = TestHost.commandLine("attach cat", "cat").copy(task = Json.encodeToJsonElement(CommandLineTask("cat", pty = true)))
    val node = TestHost.run(task)
    // cat echoes the sent bytes back, so the line read equals the one sent.
    assertEquals(listOf("hi"), TestHost.lines(TestHost.attach(node, flowOf(StdinCommand("hi\n".toByteArray()))), 1))
    // cat does not exit by itself, so each child is set to STOPPED to end it.
    change { (node as SequentialRunNodeEntity).nodes.forEach { it.status = RunNodeStatus.STOPPED } }
  }

  @Test
  fun `a run with dependencies gives its children's output in order`() = runBlocking {
    val node = TestHost.finished(TestHost.run(TestHost.commandLine("attach deps", "echo", "three", dependencies = listOf(
      TestHost.commandLine("attach dep one", "echo", "one"), TestHost.commandLine("attach dep two", "echo", "two")))))
    // Dependency output comes first, in the order the dependencies are listed, and then the
    // parent's.
    assertEquals(listOf("one", "two", "three"), TestHost.lines(TestHost.attach(node), 3))
  }

  @Test
  fun `a stopped node without output gives nothing, a running one an error`() = runBlocking {
    val (stopped, running) = change {
      // Neither node has an output entity; the second keeps its default status.
      RunNodeEntity("attach stopped").apply { status = RunNodeStatus.STOPPED } to RunNodeEntity("attach running")
    }
    assertEquals(emptyList<Any>(), withTimeout(10_000) { TestHost.attach(stopped).toList() })
    val error = assertThrows<IllegalStateException> { withTimeout(10_000) { TestHost.attach(running).toList() } }
    assertTrue(error.message!!.startsWith("no output attached to "))
  }

  @Test
  fun `standard output numbers lines per entity, colours stderr and keeps the last lines`() = runBlocking {
    // Saved so that the finally block can restore it.
    val previous = querySettingKeyOnHost(workspaceHostId, OutputBufferLines)
    setSetting(OutputBufferLines, 3)
    try {
      val (first, second) = change {
        StandardOutputEntity(RunNodeEntity("attach out 1")) to StandardOutputEntity(RunNodeEntity("attach out 2"))
      }
      // This gives a and b as whole lines and c with no end of line; e from stderr then starts its
      // own line instead of joining c.
      first.appendStdout("a\nb\nc")
      first.appendStderr("e")
      second.appendStdout("x")
      val history = first.historyFlow.replayCache
      // Four lines were written and the buffer keeps three, so a is dropped.
      assertEquals(listOf("b", "c", "e"), history.map { it.line.chunks.single().text })
      assertEquals(listOf(true, false, false), history.map { it.line.eol })
      // Timestamps count lines per entity from 1: a=1, b=2, c=3, e=4.
      assertEquals(listOf(2L, 3L, 4L), history.map { it.timestamp })
      // Stdout chunks use colour index 0 and stderr chunks index 1.
      assertEquals(listOf(0, 0, 1).map { TerminalColor.Indexed(it) }, history.map { it.line.chunks.single().fgColor })
      // The second entity counts from 1 on its own.
      assertEquals(listOf(1L), second.historyFlow.replayCache.map { it.timestamp })
    }
    finally {
      setSetting(OutputBufferLines, previous)
    }
  }
}
