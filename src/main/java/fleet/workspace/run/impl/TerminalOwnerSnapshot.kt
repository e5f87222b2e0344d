package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.lookupOne
import fleet.common.run.api.SequentialRunNodeEntity
import fleet.common.run.impl.TerminalOwnerEntity
import fleet.common.user.UserEntity

internal class TerminalOwnerSnapshot(private val dependantRunNodeEntity: SequentialRunNodeEntity) : () -> Triple<UserEntity, Int, Int>? {
  override fun invoke(): Triple<UserEntity, Int, Int>? {
    // Returns null when no owner entity is bound to this node or it has no owner (a run with no
    // requestor); otherwise the owner with its rows and columns.
    return lookupOne(TerminalOwnerEntity::terminal, dependantRunNodeEntity)?.let { terminalOwnerEntity -> terminalOwnerEntity.owner?.let { Triple(it, terminalOwnerEntity.rows, terminalOwnerEntity.columns) } }
  }
}
