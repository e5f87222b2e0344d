/*
 * Tests Run Anything providers contributed by a plug-in, the warm-up launcher, and SSH agent
 * forwarding sockets. EchoProvider applies to one project and returns an echo command for a
 * pattern. The companion loads a plug-in with four providers before any test, and the service is
 * looked up lazily afterwards. The tests read commands and run tasks back through RunAnythingApi,
 * expect an error when one id matches two providers, and pass bytes both ways through a Unix
 * socket created for an SshAgentForwardingEntity.
 */
package fleet.workspace.run

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.ProjectRootId
import fleet.common.run.impl.ssh.SshAgentApiRemoteApiDescriptorImpl
import fleet.common.run.impl.ssh.SshAgentForwardingEntity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.protocol.run.RunAnythingApiRemoteApiDescriptorImpl
import fleet.protocol.run.RunAnythingProviderDescriptor
import fleet.protocol.run.RunAnythingProviderId
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.workspace.run.api.WorkspaceRunAnythingProvider
import fleet.workspace.run.impl.ssh.RemoteUnixSocketEntity
import fleet.workspace.run.impl.warmup.WarmupRunTaskLauncher
import fleet.workspace.topology.workspaceService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

/** Offers `echo <pattern>` in [project] only. */
interface EchoProvider : WorkspaceRunAnythingProvider {
  /**
   * The project in which this provider is applicable.
   */
  var project: ProjectRootId
  override suspend fun isApplicable(projectId: ProjectRootId) = projectId == project
  /**
   * One command per pattern, so maxItems 0 gives an empty list and any larger value gives one
   * item.
   */
  override suspend fun getCommands(projectId: ProjectRootId, pattern: String, maxItems: Int) = listOf("echo $pattern").take(maxItems)
  /**
   * The command text becomes the title, and the echo prefix is stripped off to get the argument.
   */
  override suspend fun getRunTask(projectId: ProjectRootId, command: String): RunTask =
    TestHost.commandLine(command, "echo", command.removePrefix("echo "))
}

class RunAnythingSshTest {
  private val project = ProjectRootId("ra-project")
  /**
   * Lazy, so the lookup happens at first use, after the companion init has loaded the plug-in.
   */
  private val service by lazy { workspaceService(RunAnythingApiRemoteApiDescriptorImpl)!! }

  companion object {
    /**
     * Runs once when the class loads, so every test sees the same four providers.
     */
    init {
      TestHost.pluginScope
      loadPlugin(object : Plugin<Unit> {
        // A fresh anonymous key for this plug-in.
        override val key = object : Plugin.Key<Unit> {}
        override fun ContributionScope.load(pluginScope: PluginScope) {
          fun provider(id: String, projectId: String) = new(EchoProvider::class) {
            this.id = RunAnythingProviderId(id); commandAliases = listOf(id); project = ProjectRootId(projectId)
          }
          provider("ra-echo", "ra-project")
          // This ra-echo instance is not applicable in ra-project, so only one ra-echo instance
          // matches there.
          provider("ra-echo", "ra-other")
          provider("ra-twin", "ra-project")
          // The same id is registered twice for ra-project, which the error test relies on.
          provider("ra-twin", "ra-project")
        }
      }, CoroutineScope(Dispatchers.Default))
    }
  }

  @Test
  fun `a contributed provider's commands and run task come back through the service`() = runBlocking {
    val echo = RunAnythingProviderId("ra-echo")
    // The provider list is filtered to ra-echo, which is described with its aliases and null as
    // the third field.
    assertEquals(listOf(RunAnythingProviderDescriptor(echo, listOf("ra-echo"), null)),
                 service.findRunAnythingProviders(project).toList().filter { it.id == echo })
    // With maxItems 5 and pattern hi, the one command comes back as echo hi.
    assertEquals(listOf("echo hi"), service.getCommands(project, echo, "hi", 5).toList())
    assertEquals("echo hi", service.getRunTask(project, echo, "echo hi")?.title)
  }

  @Test
  fun `two applicable providers with one id are an error`() = runBlocking<Unit> {
    // Two applicable ra-twin providers make the lookup throw.
    assertThrows<IllegalArgumentException> { service.getRunTask(project, RunAnythingProviderId("ra-twin"), "echo hi") }
  }

  @Test
  fun `the plug-in registers its warm-up launcher`() {
    // Loading the plug-in is expected to have created at least one WarmupRunTaskLauncher.
    assertTrue(byEntityType(WarmupRunTaskLauncher::class).isNotEmpty())
  }

  @Test
  fun `a forwarding's socket passes bytes both ways until the forwarding is deleted`() = runBlocking {
    val forwarding = change { newShared(SshAgentForwardingEntity::class) {} }
    // The plug-in creates a RemoteUnixSocketEntity whose parent is the forwarding.
    val socket = withTimeout(10_000) { waitForNotNull { lookupOne(RemoteUnixSocketEntity::parent, forwarding) } }
    // The connections channel is opened before the client connects, so the connection is not
    // missed.
    val connections = workspaceService(SshAgentApiRemoteApiDescriptorImpl!!)!!.connections(socket.remotePath)
    SocketChannel.open(StandardProtocolFamily.UNIX).use { client ->
      client.connect(UnixDomainSocketAddress.of(socket.remotePath))
      client.write(ByteBuffer.wrap("ping".toByteArray()))
      // The client's connection shows up on the channel, and its first incoming blob carries ping.
      val connection = withTimeout(10_000) { connections.receive() }
      assertEquals("ping", withTimeout(10_000) { connection.incoming.receive() }.bytes.decodeToString())
      connection.outgoing.send(Blob("pong".toByteArray()))
      // Four bytes, the length of pong.
      val reply = ByteBuffer.allocate(4)
      // Reads until the buffer is full or read returns -1 at end of stream; runInterruptible on
      // the IO dispatcher lets the timeout interrupt a blocked read.
      withTimeout(10_000) { runInterruptible(Dispatchers.IO) { while (reply.hasRemaining() && client.read(reply) >= 0) Unit } }
      assertEquals("pong", String(reply.array()))
    }
    // Deleting the forwarding is expected to remove its socket entity.
    change { forwarding.delete() }
    withTimeout(10_000) { waitFor { !socket.exists() } }
  }
}
