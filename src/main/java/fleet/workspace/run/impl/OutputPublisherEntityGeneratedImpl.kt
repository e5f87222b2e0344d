/*
 * Backs OutputPublisherEntity with an object that stores no property values of its own. Its
 * priority and publisher read and write the database through RTget and RTset, keyed by the
 * attribute ids held in the schema object passed to the constructor.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

internal class OutputPublisherEntityGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: OutputPublisherEntityGeneratedSchema) : BaseEntity(eid, OutputPublisherEntity::class, initialized), OutputPublisherEntity {
  override var priority: Int
    get() = RTget(this as Entity, entitySchema.priorityAttr) as Int
    set(value) {
      RTset(this as Entity, entitySchema.priorityAttr, value)
    }

  override var publisher: OutputPublisher
    get() = RTget(this as Entity, entitySchema.publisherAttr) as OutputPublisher
    set(value) {
      RTset(this as Entity, entitySchema.publisherAttr, value)
    }

}
