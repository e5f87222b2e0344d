/*
 * Database entity holding a command's standard output: its owner, a shared flow of history
 * appends, and a counter.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.LegacyEntity

import fleet.common.run.api.TerminalCommand
import fleet.common.run.api.output.EntityWithOutput
import fleet.util.AtomicRef

import kotlinx.coroutines.flow.MutableSharedFlow

interface StandardOutputEntity : LegacyEntity {
  /**
   * Deleted when the referenced entity is deleted.
   */
  @CascadeDeleteBy
  var entityWithOutput: EntityWithOutput

  var historyFlow: MutableSharedFlow<TerminalCommand.AppendHistory>

  var commandCounter: AtomicRef<Long>
}
