/*
 * Entity factory that builds CommandLineLauncherGeneratedImpl instances, each sharing this schema
 * and its type attribute id.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class CommandLineLauncherGeneratedSchema(val typeAttr: Long) : EntityFactory {
    override fun create(eid: Int, initialized: Boolean): Entity = CommandLineLauncherGeneratedImpl(eid, initialized, this)
}
