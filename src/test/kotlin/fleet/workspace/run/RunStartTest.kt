/*
 * Runs a one-line echo task through the loaded plug-in, then checks that it ends SUCCEED and that
 * attaching gives back its one output line.
 */
package fleet.workspace.run

import fleet.common.run.api.RunNodeStatus
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RunStartTest {
  @Test
  fun `the loaded plug-in runs a command-line task to SUCCEED with its output`() = runBlocking {
    val node = TestHost.finished(TestHost.run(TestHost.commandLine("hello", "echo", "hello")))
    assertEquals(RunNodeStatus.SUCCEED, node.status)
    assertEquals(listOf("hello"), TestHost.lines(TestHost.attach(node), 1))
  }
}
