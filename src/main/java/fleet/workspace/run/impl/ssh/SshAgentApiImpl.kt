package fleet.workspace.run.impl.ssh

import com.jetbrains.rhizomedb.lookupOne

import fleet.api.Socket
import fleet.common.run.impl.ssh.SshAgentApi
import fleet.kernel.plugins.PluginScope
import fleet.rpc.core.Blob

import kotlinx.coroutines.channels.ReceiveChannel

internal class SshAgentApiImpl(pluginScope: PluginScope) : SshAgentApi {
  /**
   * The connections accepted on the socket of an SSH agent forwarding, by the socket's path.
   */
  override suspend fun connections(remotePath: String): ReceiveChannel<Socket<Blob>> =
    requireNotNull(lookupOne(RemoteUnixSocketEntity::remotePath, remotePath)) { "No SSH agent forwarding listens on $remotePath" }.socket
}
