/*
 * Declares an entity that pairs a remote path with a channel of incoming Blob sockets and refers
 * to a parent SshAgentForwardingEntity. The annotations mark remotePath as unique and indexed, and
 * parent for cascade deletion.
 */
package fleet.workspace.run.impl.ssh

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.Indexed
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.Unique

import fleet.api.Socket
import fleet.common.run.impl.ssh.SshAgentForwardingEntity
import fleet.rpc.core.Blob

import kotlinx.coroutines.channels.ReceiveChannel

internal interface RemoteUnixSocketEntity : LegacyEntity {
  var socket: ReceiveChannel<Socket<Blob>>

  @Unique
  @Indexed
  var remotePath: String

  @CascadeDeleteBy
  var parent: SshAgentForwardingEntity
}
