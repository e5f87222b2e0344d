package fleet.workspace.run.api

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.LegacyEntity

import fleet.api.exec.Line
import fleet.common.run.api.TerminalCommand
import fleet.common.run.api.output.EntityWithOutput

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Output of a process shown in a terminal: its lines as terminal commands, and the lines on its
 * screen.
 */
interface TerminalOutputEntity : LegacyEntity {
  /**
   * Deleting the referenced entity also deletes this one.
   */
  @CascadeDeleteBy
  var entityWithOutput: EntityWithOutput

  var screenFlow: MutableSharedFlow<List<Line>>

  var commandsFlow: MutableSharedFlow<TerminalCommand>
}
