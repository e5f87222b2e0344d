/*
 * Holds the numeric ids of the order and type attributes and acts as the factory that builds a
 * TestTreeCompletionProcessorGeneratedImpl for each entity id, passing itself in.
 */
package fleet.workspace.run.impl.test

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class TestTreeCompletionProcessorGeneratedSchema(
  public val orderAttr: Long, //fleet.workspace.run.api.RunTaskCompletionProcessor.order
  public val typeAttr: Long, //fleet.workspace.run.api.RunTaskCompletionProcessor.type
  ) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity =
    TestTreeCompletionProcessorGeneratedImpl(eid, initialized, this)
}
