/*
 * Factory with no attribute ids that builds a WarmupRunTaskLauncherGeneratedImpl for each entity
 * id, handing itself to the entity.
 */
package fleet.workspace.run.impl.warmup

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class WarmupRunTaskLauncherGeneratedSchema(
  ) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity =
    WarmupRunTaskLauncherGeneratedImpl(eid, initialized, this)
}
