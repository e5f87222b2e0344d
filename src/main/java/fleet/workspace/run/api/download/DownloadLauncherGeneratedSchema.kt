/*
 * Factory that builds launcher entities, passing itself so each entity can read the type attribute
 * id.
 */
package fleet.workspace.run.api.download

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class DownloadLauncherGeneratedSchema(val typeAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity =
    DownloadLauncherGeneratedImpl(eid, initialized, this)
}
