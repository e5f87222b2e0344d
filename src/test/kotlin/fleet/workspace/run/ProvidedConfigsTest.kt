/*
 * Provides shared test helpers for this package and tests for provided run configs. collector
 * builds, in one transaction, a RunTaskCollectorService keyed by a root id, a
 * SharedProjectRootEntity and a Ready status that links the two. The configs, task and runConfig
 * helpers then let tests find that root's configs and start runs as the front end does. The tests
 * cover how collected tasks become a named group with a count notification, how intercepted tasks
 * and execution problems are handled, and how a presenter plug-in sets config titles.
 */
package fleet.workspace.run

import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.api.ProtocolPath
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunConfigPresentation
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.api.withLocation
import fleet.common.run.impl.ProvidedRunConfigGroupEntity
import fleet.common.run.impl.RunTaskCollectorService
import fleet.common.run.impl.RunTaskExecutionProblem
import fleet.common.run.impl.RunTaskExecutionProblemNotification
import fleet.common.run.impl.WorkspaceConfigurationsAvailableNotification
import fleet.common.topology.ServiceProvider
import fleet.common.user.UserEntity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskDescriptor
import fleet.protocol.run.TaskType
import fleet.workspace.run.impl.providedRunConfigPresentation
import fleet.workspace.topology.workspaceHostId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** A ready root [name] whose provider "prov-[name]" has a collector. */
internal suspend fun collector(
  name: String, tasks: MutableStateFlow<List<TaskDescriptor>>,
  intercepted: Flow<RunTask> = emptyFlow(), problems: Flow<RunTaskExecutionProblem> = emptyFlow(),
): SharedProjectRootEntity {
  // Evaluated for its side effect alone; the value is discarded.
  TestHost.pluginScope
  // The last path element is name, under a fresh temp dir, so roots with different names do not
  // collide.
  val dir = Files.createDirectories(Files.createTempDirectory("roots").resolve(name)).toString()
  // Creating service, root and status in one change means observers never see a Ready status
  // without its root or service.
  return change {
    val rootId = ProjectRootId(name)
    // Every map has the single key rootId, so this service feeds only this root; its provider is
    // routed as route-name and identified as prov-name.
    val service = newShared(RunTaskCollectorService::class) {
      provider = ServiceProvider("route-$name", "prov-$name")
      runTasks = mapOf(rootId to tasks)
      interceptedRunTasks = mapOf(rootId to intercepted)
      executionProblems = mapOf(rootId to problems)
    }
    newShared(SharedProjectRootEntity::class) { id = rootId; fileAddress = FileAddress(workspaceHostId, ProtocolPath(dir)) }.also {
      // The Ready status and the projectRootService link are what tie the collector to the root.
      newShared(SharedProjectRootStatusEntity::class) { root = it; status = ProjectRootStatus.Ready; projectRootService = service }
    }
  }
}

/**
 * Returns every provided config whose shared project root is root.
 */
internal fun configs(root: SharedProjectRootEntity) = lookup(ProvidedRunConfigEntity::sharedProjectRootEntity, root)

/**
 * A descriptor of command-line type with the given name.
 */
internal fun task(name: String) = TaskDescriptor(name, CommandLineTask.TYPE)

/** Runs [task] from [config], adding it to the recents, as the front end does. */
internal suspend fun runConfig(config: RunConfigEntity, task: RunTask): RunNodeEntity {
  // Each call creates a new UserEntity as the requestor.
  val request = change {
    newShared(RunTaskRequestEntity::class) {
      runTask = task
      runConfigEntity = config
      addToRecent = true
      requestor = newShared(UserEntity::class) {}
    }
  }
  // The node appears on the request once the request is handled; the wait gives up after 10 s.
  return withTimeout(10_000) { waitForNotNull { request.runNodeEntity } }
}

class ProvidedConfigsTest {
  @Test
  fun `a collector's tasks become one group of configs with a count, and a refetch deletes the gone`() = runBlocking {
    val tasks = MutableStateFlow(listOf(task("build"), task("test")))
    val root = collector("pc-fetch", tasks)
    withTimeout(10_000) {
      // The group name is built from the provider id and the root name, for example from
      // prov-pc-fetch (pc-fetch).
      val group = waitForNotNull { lookupOne(ProvidedRunConfigGroupEntity::groupName, "from prov-pc-fetch (pc-fetch)") }
      waitFor { configs(root).map { it.name }.toSet() == setOf("build", "test") }
      // Both configs belong to that one group.
      assertEquals(setOf(group), configs(root).map { it.groupEntity }.toSet())
      // The notification is found by the provider's route id, not by its provider id.
      val notification = waitForNotNull { lookupOne(WorkspaceConfigurationsAvailableNotification::configurationProviderId, "route-pc-fetch") }
      assertEquals(2, notification.detectedConfigurationsCount)
      // Dropping test from the flow should delete its config and bring the count down to 1.
      tasks.value = listOf(task("build"))
      waitFor { configs(root).map { it.name } == listOf("build") && notification.detectedConfigurationsCount == 1 }
    }
  }

  @Test
  fun `an intercepted task runs at its root and a problem becomes a notification`() = runBlocking {
    val echo = TestHost.commandLine("pc-intercepted", "echo", "intercepted")
    // The intercepted flow emits the echo task once, and the problem flow emits one problem.
    val root = collector("pc-intercept", MutableStateFlow(emptyList()), flowOf(echo), flowOf(RunTaskExecutionProblem("pc-boom", "pc-config")))
    // The request is matched on the task with the root's location added.
    val request = withTimeout(10_000) { waitForNotNull { lookupOne(RunTaskRequestEntity::runTask, echo.withLocation(root)) } }
    // Intercepted runs are not hidden.
    assertFalse(request.isHidden)
    val node = TestHost.finished(withTimeout(10_000) { waitForNotNull { request.runNodeEntity } })
    assertEquals(RunNodeStatus.SUCCEED, node.status)
    // The execution problem is turned into a notification carrying its description and config
    // name.
    val problem = withTimeout(10_000) { waitForNotNull { lookupOne(RunTaskExecutionProblemNotification::description, "pc-boom") } }
    assertEquals("pc-config", problem.runConfigurationName)
  }

  /**
   * Serves as its own key and contributes one presentation for the pc-presented type, titled Run
   * followed by the task name.
   */
  object Presenter : Plugin<Unit>, Plugin.Key<Unit> {
    override val key get() = this
    override fun ContributionScope.load(pluginScope: PluginScope) =
      providedRunConfigPresentation(TaskType("pc-presented")) { RunConfigPresentation("Run ${it.name}") }
  }

  @Test
  fun `a presenter's title shows on each provided config of its type`() = runBlocking {
    TestHost.pluginScope
    // Loading the plug-in registers the presentation before the root exists.
    loadPlugin(Presenter, CoroutineScope(Dispatchers.Default))
    val type = TaskType("pc-presented")
    // Two tasks have the presented type; c is plain command-line.
    val root = collector("pc-present", MutableStateFlow(listOf(TaskDescriptor("a", type), TaskDescriptor("b", type), task("c"))))
    // c has no presenter for its type and keeps its name as title.
    withTimeout(10_000) { waitFor { configs(root).map { it.presentation().title }.toSet() == setOf("Run a", "Run b", "c") } }
  }
}
