/*
 * Holds the two attribute ids and creates entity instances that read and write their properties
 * through those ids.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class OutputAttacherEntityGeneratedSchema(
  val attacherAttr: Long,
  val priorityAttr: Long,
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity {
    return OutputAttacherEntityGeneratedImpl(eid, initialized, this)
  }
}
