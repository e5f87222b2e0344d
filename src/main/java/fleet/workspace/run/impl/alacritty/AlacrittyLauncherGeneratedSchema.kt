/*
 * Entity factory that keeps the type attribute id and builds AlacrittyLauncherGeneratedImpl
 * entities that read and write through it.
 */
package fleet.workspace.run.impl.alacritty

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class AlacrittyLauncherGeneratedSchema(public val typeAttr: Long) : EntityFactory {
  public override fun create(eid: Int, initialized: Boolean): Entity = AlacrittyLauncherGeneratedImpl(eid, initialized, this)
}
