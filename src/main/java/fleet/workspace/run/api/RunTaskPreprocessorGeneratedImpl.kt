/*
 * Stores RunTaskPreprocessor entities in the database, where each property read or write goes
 * through RTget or RTset using the attribute id from the schema that created the instance.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

// Generated, do not modify manually

class RunTaskPreprocessorGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: RunTaskPreprocessorGeneratedSchema) : BaseEntity(eid, RunTaskPreprocessor::class, initialized), RunTaskPreprocessor {
  /**
   * Cast to Int?, so an order read back as null stays null.
   */
  override var order: Int?
    get() = RTget(entitySchema.orderAttr) as Int?
    set(v) {
      RTset(entitySchema.orderAttr, v)
    }

  override var type: TaskType
    get() = RTget(entitySchema.typeAttr) as TaskType
    set(v) {
      RTset(entitySchema.typeAttr, v)
    }

  /**
   * Always throws, so this entity holds only type and order and cannot transform a task.
   */
  override suspend fun preprocess(runTask: RunTask): RunTask = error("$this is the contribution point, not a preprocessor")
}
