/*
 * Exposes a provided config's type property as a function value that returns its TaskType.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.protocol.run.TaskType

val providedRunConfigTaskType: (ProvidedRunConfigEntity) -> TaskType = ProvidedRunConfigEntity::type
