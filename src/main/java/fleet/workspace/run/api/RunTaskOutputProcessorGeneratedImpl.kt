/*
 * Entity-backed RunTaskOutputProcessor that stores order and type in attributes whose ids come
 * from its schema.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

public class RunTaskOutputProcessorGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  public val entitySchema: RunTaskOutputProcessorGeneratedSchema,
) : BaseEntity(eid, RunTaskOutputProcessor::class, initialized), RunTaskOutputProcessor {
  /**
   * The nullable cast lets a stored null come back as null, while a non-Int value throws.
   */
  override var order: Int?
    get() = RTget(this, entitySchema.orderAttr) as Int?
    set(newValue: Int?) = RTset(this, entitySchema.orderAttr, newValue)

  /**
   * Throws if the stored value is null or not a TaskType.
   */
  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr) as TaskType
    set(newValue: TaskType) = RTset(this, entitySchema.typeAttr, newValue)

  /**
   * Always fails with IllegalStateException, because this entity is the contribution point itself
   * and not a processor.
   */
  override suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult =
    error("$this is the contribution point, not a processor")
}
