/*
 * Entity-backed implementation of TestTreeCompletionProcessor. Order and type are stored as
 * attributes named by the schema, read and written through RTget and RTset on this entity. Process
 * delegates to the interface's default, which settles the test tree states.
 */
package fleet.workspace.run.impl.test

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.common.run.api.RunNodeEntity
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

internal class TestTreeCompletionProcessorGeneratedImpl internal constructor(
  eid: Int,
  initialized: Boolean,
  val entitySchema : TestTreeCompletionProcessorGeneratedSchema,
) : BaseEntity(eid, TestTreeCompletionProcessor::class, initialized), TestTreeCompletionProcessor {
  /**
   * The Int? cast lets a missing order come back as null, whereas type is cast to a non-null
   * TaskType.
   */
  override var order: Int?
    get() = RTget(this, entitySchema.orderAttr) as Int?
    set(value) { RTset(this, entitySchema.orderAttr, value) }
  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr) as TaskType
    set(value) { RTset(this, entitySchema.typeAttr, value) }
  override suspend fun process(runTask: RunTask, runNodeEntity: RunNodeEntity) {
    super<TestTreeCompletionProcessor>.process(runTask, runNodeEntity)
  }

}
