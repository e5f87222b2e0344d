/*
 * Backs each AbstractTestOutputProcessor entity with property accessors that read and write
 * attribute values through RTget and RTset, using the attribute ids held by the schema object
 * passed in by the factory.
 */
package fleet.workspace.run.api.test

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

class AbstractTestOutputProcessorGeneratedImpl(
    eid: Int,
    initialized: Boolean,
    val entitySchema: AbstractTestOutputProcessorGeneratedSchema,
) : BaseEntity(eid, AbstractTestOutputProcessor::class, initialized), AbstractTestOutputProcessor {
                
  override var order: Int?
    get() = RTget(this, entitySchema.orderAttr) as kotlin.Int?
    set(_value) {RTset(this, entitySchema.orderAttr, _value)}
  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr) as fleet.protocol.run.TaskType
    set(_value) {RTset(this, entitySchema.typeAttr, _value)}
  /**
   * The attribute stores a suspend function with a RunTask receiver, and the getter casts whatever
   * value is stored to that function type.
   */
  override var shouldProcess: suspend RunTask.() -> Boolean
    get() = RTget(this, entitySchema.shouldProcessAttr) as suspend RunTask.() -> Boolean
    set(_value) {RTset(this, entitySchema.shouldProcessAttr, _value)}
}
