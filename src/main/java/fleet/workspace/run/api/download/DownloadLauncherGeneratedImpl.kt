/*
 * Entity implementation that reads and writes its task type through the database runtime, using
 * the attribute id held by the schema object that created it.
 */
package fleet.workspace.run.api.download

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.protocol.run.TaskType

class DownloadLauncherGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: DownloadLauncherGeneratedSchema) :
  BaseEntity(eid, DownloadLauncher::class, initialized), DownloadLauncher {
  /**
   * A read casts the stored value to TaskType, so any other stored type fails the cast.
   */
  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr) as TaskType
    set(value) {
      RTset(this, entitySchema.typeAttr, value)
    }
}
