/*
 * Holds a reference to the terminal property of a terminal owner entity.
 */
package fleet.workspace.run.impl

import fleet.common.run.impl.TerminalOwnerEntity
import fleet.kernel.SharedEntity
import kotlin.reflect.KMutableProperty1

private val terminalProperty: KMutableProperty1<TerminalOwnerEntity, SharedEntity?> = TerminalOwnerEntity::terminal
