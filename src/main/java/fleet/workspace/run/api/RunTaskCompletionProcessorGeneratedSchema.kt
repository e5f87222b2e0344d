/*
 * Holds the order and type attribute ids and builds a RunTaskCompletionProcessorGeneratedImpl for
 * each entity id it is asked to create.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class RunTaskCompletionProcessorGeneratedSchema(
  public val orderAttr: Long,
  public val typeAttr: Long,
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = RunTaskCompletionProcessorGeneratedImpl(eid, initialized, this)
}
