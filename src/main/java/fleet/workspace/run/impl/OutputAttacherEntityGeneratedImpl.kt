/*
 * Implements the attacher entity by reading and writing each property through the attribute ids
 * held by the schema passed in at construction.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

class OutputAttacherEntityGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: OutputAttacherEntityGeneratedSchema,
) : BaseEntity(eid, OutputAttacherEntity::class, initialized), OutputAttacherEntity {
  override var attacher: OutputAttacher
    get() {
      return RTget(this, entitySchema.attacherAttr) as OutputAttacher
    }
    set(value) {
      RTset(this, entitySchema.attacherAttr, value)
    }
  override var priority: Int
    get() {
      // The value is read as a Number and then narrowed, so any numeric type the store returns
      // comes back as an Int.
      return (RTget(this, entitySchema.priorityAttr) as Number).toInt()
    }
    set(value) {
      RTset(this, entitySchema.priorityAttr, value)
    }
}
