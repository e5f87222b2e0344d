/*
 * Holds the attribute ids for priority and publisher and passes itself to each
 * OutputPublisherEntityGeneratedImpl it creates.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class OutputPublisherEntityGeneratedSchema(val priorityAttr: Long, val publisherAttr: Long) : EntityFactory {
  public override fun create(eid: Int, initialized: Boolean): Entity {
    return OutputPublisherEntityGeneratedImpl(eid, initialized, this)
  }

}
