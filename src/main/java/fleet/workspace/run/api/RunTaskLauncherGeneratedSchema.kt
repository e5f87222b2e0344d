/*
 * Keeps the type attribute id and builds a RunTaskLauncherGeneratedImpl for each requested entity
 * id.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class RunTaskLauncherGeneratedSchema(
  public val typeAttr: Long,
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = RunTaskLauncherGeneratedImpl(eid, initialized, this)
}
