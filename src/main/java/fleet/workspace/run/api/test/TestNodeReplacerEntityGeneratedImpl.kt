/*
 * Backs the two TestNodeReplacerEntity properties with database attribute reads and writes: each
 * getter passes the attribute id held by entitySchema to RTget and casts the result, and each
 * setter hands the new value to RTset under that same id.
 */
package fleet.workspace.run.api.test

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.protocol.run.TaskType

class TestNodeReplacerEntityGeneratedImpl(
  eid: Int, initialized: Boolean, val entitySchema: TestNodeReplacerEntityGeneratedSchema
) : BaseEntity(eid, TestNodeReplacerEntity::class, initialized),
    TestNodeReplacerEntity {
    override var replacer: TestNodeReplacer
        get() {
            val attr = entitySchema.replacerAttr
            // If the stored value is null or of another type, the cast below throws.
            val value: Any? = RTget(this, attr)
            @Suppress("UNCHECKED_CAST")
            return value as TestNodeReplacer
        }
        set(value) {
            val attr = entitySchema.replacerAttr
            RTset(this, attr, value)
        }

    override var taskType: TaskType
        get() {
            val attr = entitySchema.taskTypeAttr
            val value: Any? = RTget(this, attr)
            @Suppress("UNCHECKED_CAST")
            return value as TaskType
        }
        set(value) {
            val attr = entitySchema.taskTypeAttr
            RTset(this, attr, value)
        }
}
