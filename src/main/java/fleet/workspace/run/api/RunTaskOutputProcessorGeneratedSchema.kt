/*
 * Holds the order and type attribute ids and builds a RunTaskOutputProcessorGeneratedImpl for each
 * entity id passed to create.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class RunTaskOutputProcessorGeneratedSchema(
  public val orderAttr: Long,
  public val typeAttr: Long,
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = RunTaskOutputProcessorGeneratedImpl(eid, initialized, this)
}
