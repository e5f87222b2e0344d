package fleet.workspace.run.impl

import fleet.common.run.api.StdinCommand
import fleet.common.run.api.TerminalCommand
import fleet.common.run.api.output.EntityWithOutput

import kotlinx.coroutines.flow.Flow

/**
 * Gives the output of an entity after [lastTimestamp] and passes [stdin] on to it, or null when it
 * has no output of the kind this attacher knows.
 */
interface OutputAttacher {
  suspend fun attach(
    entityWithOutput: EntityWithOutput,
    stdin: Flow<StdinCommand>,
    lastTimestamp: Long,
  ): Flow<List<TerminalCommand>>?
}
