/*
 * Keeps the two attribute ids and builds entities that all share this schema for their RTget and
 * RTset calls.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

// Generated, do not modify manually

class RunTaskPreprocessorGeneratedSchema(val orderAttr: Long, val typeAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity {
    return RunTaskPreprocessorGeneratedImpl(eid, initialized, this)
  }
}
