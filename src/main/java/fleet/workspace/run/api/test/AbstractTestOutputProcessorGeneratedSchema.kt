/*
 * Holds the attribute ids from the registrar and creates an Impl per entity id, passing itself for
 * accessor lookups.
 */
package fleet.workspace.run.api.test

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class AbstractTestOutputProcessorGeneratedSchema(
  val orderAttr: Long,
  val typeAttr: Long,
  val shouldProcessAttr: Long,
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity =
    AbstractTestOutputProcessorGeneratedImpl(eid, initialized, this)
}
