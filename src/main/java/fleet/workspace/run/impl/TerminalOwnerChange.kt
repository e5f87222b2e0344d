/*
 * Builds a change that, run in a ChangeScope, records in shared state which user owns a run node's
 * terminal, along with its rows and columns.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.changeOrCreate
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.impl.TerminalOwnerEntity
import fleet.common.user.UserEntity
import fleet.kernel.shared

internal class TerminalOwnerChange(private val node: RunNodeEntity,
                                   private val owner: UserEntity,
                                   private val rows: Int,
                                   private val columns: Int) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    change.shared {
      // Updates the owner entity bound to this terminal, or creates one if there is none yet
      changeOrCreate(TerminalOwnerEntity::terminal, node) {
        // The this@TerminalOwnerChange label is needed because inside the builder the bare names
        // refer to the entity's own properties.
        owner = this@TerminalOwnerChange.owner
        rows = this@TerminalOwnerChange.rows
        columns = this@TerminalOwnerChange.columns
        clearTimestamp = 0L
        terminal = node
      }
    }
  }
}
