// Part of the host stand-in: SSH agent forwarding.
package fleet.common.run.impl.ssh

import fleet.api.Socket
import fleet.kernel.SharedEntity
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.ReceiveChannel

/** A forwarding of the SSH agent to this machine, while it lives. */
interface SshAgentForwardingEntity : SharedEntity

/** Gives a caller the connections made to a forwarding's socket. */
interface SshAgentApi {
  suspend fun connections(remotePath: String): ReceiveChannel<Socket<Blob>>
}

val SshAgentApiRemoteApiDescriptorImpl: RemoteApiDescriptor<SshAgentApi>? = object : RemoteApiDescriptor<SshAgentApi> {}
