/*
 * Entity implementation backed by a rhizomedb store: type reads and writes the attribute whose id
 * the schema holds, and launch uses the AlacrittyLauncher interface's default.
 */
package fleet.workspace.run.impl.alacritty

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.workspace.run.api.RunOutput

public class AlacrittyLauncherGeneratedImpl(eid: Int, initialized: Boolean, public val entitySchema: AlacrittyLauncherGeneratedSchema) : BaseEntity(eid, AlacrittyLauncher::class, initialized), AlacrittyLauncher {
  /**
   * Reads cast the stored value to TaskType, and writes go through RTset on this entity id.
   */
  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr) as TaskType
    set(`value`) {
      RTset(this, entitySchema.typeAttr, `value`)
    }

  override suspend fun launch(runTask: RunTask): RunOutput = super<AlacrittyLauncher>.launch(runTask)
}
