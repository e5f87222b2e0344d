/*
 * Stores StandardOutputEntity properties in the database: each getter reads its schema attribute
 * through RTget and casts the result, and each setter writes through RTset.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.common.run.api.TerminalCommand
import fleet.common.run.api.output.EntityWithOutput
import fleet.util.AtomicRef

import kotlinx.coroutines.flow.MutableSharedFlow

// Generated, do not modify manually

@Suppress("UNCHECKED_CAST")
class StandardOutputEntityGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: StandardOutputEntityGeneratedSchema) : BaseEntity(eid, StandardOutputEntity::class, initialized), StandardOutputEntity {
  /**
   * A non-null cast, so a null read throws instead of returning null.
   */
  override var entityWithOutput: EntityWithOutput
    get() = RTget(entitySchema.entityWithOutputAttr) as EntityWithOutput
    set(v) {
      RTset(entitySchema.entityWithOutputAttr, v)
    }

  /**
   * Unchecked because of erasure: a stored flow of the wrong element type passes here and fails
   * only when its elements are used.
   */
  override var historyFlow: MutableSharedFlow<TerminalCommand.AppendHistory>
    get() = RTget(entitySchema.historyFlowAttr) as MutableSharedFlow<TerminalCommand.AppendHistory>
    set(v) {
      RTset(entitySchema.historyFlowAttr, v)
    }

  /**
   * Same erased cast, so the Long type argument is not checked at runtime.
   */
  override var commandCounter: AtomicRef<Long>
    get() = RTget(entitySchema.commandCounterAttr) as AtomicRef<Long>
    set(v) {
      RTset(entitySchema.commandCounterAttr, v)
    }
}
