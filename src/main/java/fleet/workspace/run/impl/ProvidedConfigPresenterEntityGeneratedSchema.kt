package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

/**
 * Factory holding the presentation and taskType attribute ids that every impl shares.
 */
public class ProvidedConfigPresenterEntityGeneratedSchema(val presentationAttr: Long, val taskTypeAttr: Long) : EntityFactory {
  public override fun create(eid: Int, initialized: Boolean): Entity {
    return ProvidedConfigPresenterEntityGeneratedImpl(eid, initialized, this)
  }

}
