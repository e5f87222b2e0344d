/*
 * Implements RemoteUnixSocketEntity over database storage. Each property reads its value with
 * RTget and writes it with RTset, keyed by attribute ids from the entitySchema that the schema
 * passes in when it creates the object.
 */
package fleet.workspace.run.impl.ssh

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.api.Socket
import fleet.common.run.impl.ssh.SshAgentForwardingEntity
import fleet.rpc.core.Blob

import kotlinx.coroutines.channels.ReceiveChannel

internal class RemoteUnixSocketEntityGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: RemoteUnixSocketEntityGeneratedSchema) : BaseEntity(eid, RemoteUnixSocketEntity::class, initialized), RemoteUnixSocketEntity {
  override var parent: SshAgentForwardingEntity
    get(): SshAgentForwardingEntity {
      // This non-null cast, and the ones below, throw if the stored value is missing or of another
      // type.
      return RTget(this, entitySchema.parentAttr) as SshAgentForwardingEntity
    }
    set(value: SshAgentForwardingEntity): Unit {
      RTset(this, entitySchema.parentAttr, value)
    }

  override var remotePath: String
    get(): String {
      return RTget(this, entitySchema.remotePathAttr) as String
    }
    set(value: String): Unit {
      RTset(this, entitySchema.remotePathAttr, value)
    }

  override var socket: ReceiveChannel<Socket<Blob>>
    get(): ReceiveChannel<Socket<Blob>> {
      // Because generic arguments are erased at run time, this cast checks only that the value is
      // a ReceiveChannel, not its Socket<Blob> element type.
      return RTget(this, entitySchema.socketAttr) as ReceiveChannel<Socket<Blob>>
    }
    set(value: ReceiveChannel<Socket<Blob>>): Unit {
      RTset(this, entitySchema.socketAttr, value)
    }
}
