/*
 * Entity-backed RunTaskLauncher whose type property reads and writes the attribute whose id is
 * held in its schema.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType

public class RunTaskLauncherGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  public val entitySchema: RunTaskLauncherGeneratedSchema,
) : BaseEntity(eid, RunTaskLauncher::class, initialized), RunTaskLauncher {
  /**
   * The cast throws if the stored value is null or not a TaskType.
   */
  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr) as TaskType
    set(newValue: TaskType) = RTset(this, entitySchema.typeAttr, newValue)

  /**
   * Always fails with IllegalStateException, because this entity is the contribution point and not
   * a launcher.
   */
  override suspend fun launch(runTask: RunTask): RunOutput = error("$this is the contribution point, not a launcher")
}
