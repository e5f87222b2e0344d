/*
 * Gives ProcessInfoPostProcessor database-backed storage. Each getter reads its value with RTget
 * and each setter writes it with RTset, using attribute ids held by the shared entitySchema.
 */
package fleet.workspace.run.impl.processInfo

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.protocol.run.TaskType

internal class ProcessInfoPostProcessorGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: ProcessInfoPostProcessorGeneratedSchema) : BaseEntity(eid, ProcessInfoPostProcessor::class, initialized), ProcessInfoPostProcessor {
  override var order: Int?
    get(): Int? {
      return RTget(this, entitySchema.orderAttr) as Int?
    }
    set(value: Int?): Unit {
      RTset(this, entitySchema.orderAttr, value)
    }

  override var type: TaskType
    get(): TaskType {
      // The cast to non-null TaskType throws if the stored value is null or of another type,
      // whereas order's nullable cast lets null through.
      return RTget(this, entitySchema.typeAttr) as TaskType
    }
    set(value: TaskType): Unit {
      RTset(this, entitySchema.typeAttr, value)
    }
}
