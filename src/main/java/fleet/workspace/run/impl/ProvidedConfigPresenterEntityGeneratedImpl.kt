/*
 * Backs ProvidedConfigPresenterEntity with an object whose presentation and taskType read and
 * write the store through RTget and RTset, using attribute ids from the shared schema object.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigPresentation
import fleet.protocol.run.TaskType

internal class ProvidedConfigPresenterEntityGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: ProvidedConfigPresenterEntityGeneratedSchema) : BaseEntity(eid, ProvidedConfigPresenterEntity::class, initialized), ProvidedConfigPresenterEntity {
  /**
   * The getter's cast names a non-null result, but generic arguments are erased at runtime, so
   * only Function1 is checked and a function returning null still passes.
   */
  override var presentation: Function1<ProvidedRunConfigEntity, RunConfigPresentation?>
    get() = RTget(this as Entity, entitySchema.presentationAttr) as Function1<ProvidedRunConfigEntity, RunConfigPresentation>
    set(value) {
      RTset(this as Entity, entitySchema.presentationAttr, value)
    }

  override var taskType: TaskType
    get() = RTget(this as Entity, entitySchema.taskTypeAttr) as TaskType
    set(value) {
      RTset(this as Entity, entitySchema.taskTypeAttr, value)
    }

}
