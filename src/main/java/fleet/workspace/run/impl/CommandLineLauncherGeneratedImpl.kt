/*
 * Entity class for CommandLineLauncher that keeps its type in the attribute whose id the schema
 * holds.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.TaskType

class CommandLineLauncherGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: CommandLineLauncherGeneratedSchema) : BaseEntity(eid, CommandLineLauncher::class, initialized), CommandLineLauncher {
    /**
     * The property holds no value itself; each get and set goes through RTget or RTset with
     * entitySchema.typeAttr.
     */
    override var type: TaskType
    get() = RTget(this, this.entitySchema.typeAttr)
    set(value: TaskType) {
        RTset(this, this.entitySchema.typeAttr, value)
    }
}
