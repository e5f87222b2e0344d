/*
 * Holds the parent, remotePath and socket attribute ids; create builds an entity object that reads
 * them through this instance.
 */
package fleet.workspace.run.impl.ssh

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

internal class RemoteUnixSocketEntityGeneratedSchema(val parentAttr: Long, val remotePathAttr: Long, val socketAttr: Long): EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = RemoteUnixSocketEntityGeneratedImpl(eid, initialized, this)
}
