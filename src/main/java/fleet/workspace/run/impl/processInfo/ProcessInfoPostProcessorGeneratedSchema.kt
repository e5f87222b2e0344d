/*
 * Holds the order and type attribute ids and creates entity objects that all read them through
 * this one instance.
 */
package fleet.workspace.run.impl.processInfo

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

internal class ProcessInfoPostProcessorGeneratedSchema(val orderAttr: Long, val typeAttr: Long): EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = ProcessInfoPostProcessorGeneratedImpl(eid, initialized, this)
}
