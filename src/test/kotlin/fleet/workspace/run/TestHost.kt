/*
 * Runs one workspace host with the run plug-in for the whole test JVM. It lets tests build
 * command-line tasks, request runs through the shared entity store and read a run's terminal
 * output. The host starts on first use of pluginScope, which run touches, so tests need no setup.
 * A test calls run, then finished, then attach and lines. Each wait throws
 * TimeoutCancellationException after 10 seconds.
 */
package fleet.workspace.run

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.run.api.AttachApiRemoteApiDescriptorImpl
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.api.StdinCommand
import fleet.common.run.api.TerminalCommand
import fleet.common.user.UserEntity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.RunTask
import fleet.workspace.run.impl.RunWorkspacePlugin
import fleet.workspace.topology.startWorkspaceHost
import fleet.workspace.topology.workspaceHostId
import fleet.workspace.topology.workspaceService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

/** The host's part, as the example does it: one stand-in host and the loaded plug-in for all tests. */
object TestHost {
  /**
   * A Kotlin lazy is synchronized by default, so the host starts once even if several tests reach
   * it together; runBlocking holds the first caller until loadPlugin returns the scope that
   * becomes the value.
   */
  val pluginScope: PluginScope by lazy {
    runBlocking {
      startWorkspaceHost()
      loadPlugin(RunWorkspacePlugin(), CoroutineScope(Dispatchers.Default))
    }
  }

  val tmp: FileAddress = FileAddress(workspaceHostId, ProtocolPath(System.getProperty("java.io.tmpdir")))

  /**
   * Example: commandLine("tt-tree", "echo") gives a task titled tt-tree that runs echo with no
   * arguments in tmp; dependencies can only be passed by name, after the varargs.
   */
  fun commandLine(title: String, program: String, vararg args: String, dependencies: List<RunTask> = emptyList()) =
    RunTask(title, CommandLineTask.TYPE, tmp, Json.encodeToJsonElement(CommandLineTask(program, args.toList())),
            dependencies = dependencies)

  /** Requests a run of [task] as the front end does and gives its run node. */
  suspend fun run(task: RunTask): RunNodeEntity {
    // Read only to start the host on first use; the value is not needed here.
    pluginScope
    val request = change {
      newShared(RunTaskRequestEntity::class) {
        runTask = task
        requestor = newShared(UserEntity::class) {}
      }
    }
    // Something on the host must set runNodeEntity on the request within 10 seconds, or this
    // throws.
    return withTimeout(10_000) { waitForNotNull { request.runNodeEntity } }
  }

  suspend fun finished(node: RunNodeEntity): RunNodeEntity = node.also { withTimeout(10_000) { waitFor { node.status.terminal } } }

  fun attach(node: RunNodeEntity, stdin: Flow<StdinCommand> = emptyFlow(), lastTimestamp: Long = 0): Flow<List<TerminalCommand>> =
    runBlocking { workspaceService(AttachApiRemoteApiDescriptorImpl!!)!!.attach(node.uid, stdin, lastTimestamp) }

  /** The text of the lines [attach] gives, once it holds [expected] lines. */
  suspend fun lines(output: Flow<List<TerminalCommand>>, expected: Int): List<String> = withTimeout(10_000) {
    // scan adds each emission's AppendHistory lines to all earlier ones, starting from an empty
    // list; first stops once there are at least expected non-empty lines, blanks are dropped, and
    // more than expected may come back. Example: emissions ["a", ""] then ["b"] with expected 2
    // give ["a", "b"]; expected 0 returns an empty list at once.
    output.map { commands -> commands.filterIsInstance<TerminalCommand.AppendHistory>().map { c -> c.line.chunks.joinToString("") { it.text } } }
      .scan(emptyList<String>()) { all, lines -> all + lines }
      .first { it.filter(String::isNotEmpty).size >= expected }
      .filter(String::isNotEmpty)
  }
}
