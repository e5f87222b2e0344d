/*
 * Checks how build progress from a BuildProgressService reaches the database, and how a backend
 * stop waits for running runs. In the first test, descriptors and events are pushed into the
 * service's state flows, and the resulting BuildProgressEntity, its attachable output and the
 * import smart-mode problem are checked. In the second test, runStopBackendInterceptors is called
 * twice: once with nothing running, and once while a shell loop runs. The test uses the collector,
 * configs, task and runConfig helpers from ProvidedConfigsTest.kt and the shared TestHost.
 */
package fleet.workspace.run

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.BuildProgressDescriptor
import fleet.api.BuildProgressId
import fleet.api.BuildResult
import fleet.api.BuildOutputEvent
import fleet.api.FinishBuildEvent
import fleet.api.StartBuildEvent
import fleet.common.BuildProgressService
import fleet.common.run.api.AttachApiRemoteApiDescriptorImpl
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.withLocation
import fleet.common.run.impl.backendStopWithRunningConfigurationsSmartModeProblem
import fleet.common.run.impl.build.BuildProgressEntity
import fleet.kernel.change
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.plugins.smartMode.common.SmartModeProblemEntity
import fleet.plugins.smartMode.workspace.ConfigFileKey
import fleet.plugins.smartMode.workspace.ProjectImportProblem
import fleet.plugins.smartMode.workspace.StopBackendInterceptorResult
import fleet.plugins.smartMode.workspace.runStopBackendInterceptors
import fleet.workspace.topology.workspaceHostId
import fleet.workspace.topology.workspaceService
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.nio.file.Files

class BuildProgressTest {
  /**
   * Filters every SmartModeProblemEntity down to those of one problem kind, so that tests can
   * count or search problems by id.
   */
  private fun problems(problemId: String) = byEntityType(SmartModeProblemEntity::class).filter { it.problemId == problemId }

  @Test
  fun `a build's output lines, result and import problem show, and the next build of its file replaces it`() = runBlocking {
    // Evaluated for its side effect alone; the value is discarded.
    TestHost.pluginScope
    val service = change { BuildProgressService() }
    val first = BuildProgressDescriptor(BuildProgressId("bp-1"), TestHost.tmp.copy(path = TestHost.tmp.path.child("bp.gradle")), "bp build")
    // Shares configFileAddress with the first descriptor and differs only in id, which is what
    // makes it count as the next build of the same file.
    val second = first.copy(id = BuildProgressId("bp-2"))
    // Progresses are published before the events that refer to them by id.
    service.progresses.value = listOf(first)
    service.events.value = listOf(first.id to StartBuildEvent(1), first.id to BuildOutputEvent(2, "line one\n"),
                                  first.id to BuildOutputEvent(3, "line two\n"), first.id to FinishBuildEvent(4, BuildResult.Failure))
    // Event ids run 1 to 4, so waiting for lastReceivedEventId 4 ensures every event, including
    // the Failure finish, has been applied.
    val entity = withTimeout(10_000) {
      waitForNotNull { lookupOne(BuildProgressEntity::id, first.id)?.takeIf { it.lastReceivedEventId == 4L } }
    }
    assertEquals(BuildResult.Failure, entity.buildResult)
    // No input commands are sent, and timestamp 0 asks for every line from the start.
    val output = runBlocking { workspaceService(AttachApiRemoteApiDescriptorImpl!!)!!.attach(entity.uid, emptyFlow(), 0) }
    // The trailing newline of each output event is not part of the returned line.
    assertEquals(listOf("line one", "line two"), TestHost.lines(output, 2))
    // A failed build leaves exactly one import problem keyed to its config file.
    assertEquals(1, problems(ProjectImportProblem).count { it.data[ConfigFileKey] == first.configFileAddress })

    service.progresses.value = listOf(first, second)
    // Event id 5 continues the numbering after the first build's events.
    service.events.value += second.id to FinishBuildEvent(5, BuildResult.Success)
    // the result is set before the import problem is cleaned up
    withTimeout(10_000) {
      // Both conditions are polled together because they settle at different moments.
      waitFor {
        lookupOne(BuildProgressEntity::id, second.id)?.buildResult == BuildResult.Success &&
        problems(ProjectImportProblem).none { it.data[ConfigFileKey] == first.configFileAddress }
      }
    }
    // The first build's entity is deleted once a build of the same file finishes.
    assertFalse(entity.exists())
  }

  @Test
  fun `a backend stop goes on at once, or once the backend-dependent run ends, showing the problem meanwhile`() = runBlocking {
    val root = collector("bs-root", MutableStateFlow(listOf(task("bs-wait"))))
    // With no backend-dependent run active, the stop goes ahead at once and raises no problem.
    assertEquals(listOf(StopBackendInterceptorResult.CONTINUE), runStopBackendInterceptors(workspaceHostId, "bs", false))
    assertEquals(0, problems(backendStopWithRunningConfigurationsSmartModeProblem).size)

    // Only the path is made here; the shell loop below polls for it every 0.05 s and exits once it
    // appears.
    val flag = Files.createTempDirectory("bs").resolve("go")
    val config = withTimeout(10_000) { waitForNotNull { configs(root).singleOrNull() } }
    val node = runConfig(config, TestHost.commandLine("bs-wait", "sh", "-c", "while [ ! -e $flag ]; do sleep 0.05; done").withLocation(root))
    // The stop must start while the run is RUNNING, otherwise it would not have to wait.
    withTimeout(10_000) { waitFor { node.status == RunNodeStatus.RUNNING } }
    // Launched with async so that the test can watch the problem appear while the stop is still
    // pending.
    val stop = async { runStopBackendInterceptors(workspaceHostId, "bs", false) }
    withTimeout(10_000) { waitFor { problems(backendStopWithRunningConfigurationsSmartModeProblem).size == 1 } }
    assertFalse(stop.isCompleted)
    // Creating the flag ends the loop, which ends the run and lets the pending stop finish.
    Files.createFile(flag)
    assertEquals(listOf(StopBackendInterceptorResult.CONTINUE), withTimeout(10_000) { stop.await() })
    // The problem is removed again once the stop has gone through.
    assertEquals(0, problems(backendStopWithRunningConfigurationsSmartModeProblem).size)
  }
}
