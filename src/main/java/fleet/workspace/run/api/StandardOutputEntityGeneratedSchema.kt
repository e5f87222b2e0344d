/*
 * Keeps the three attribute ids resolved at registration and builds entity objects from an entity
 * id, passing itself to each one.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class StandardOutputEntityGeneratedSchema(
  val commandCounterAttr: Long,
  val entityWithOutputAttr: Long,
  val historyFlowAttr: Long
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity {
    return StandardOutputEntityGeneratedImpl(eid, initialized, this)
  }
}
