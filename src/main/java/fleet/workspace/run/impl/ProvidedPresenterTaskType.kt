/*
 * Exposes a presenter's taskType property as a function value through a property reference.
 */
package fleet.workspace.run.impl

import fleet.protocol.run.TaskType

val providedPresenterTaskType: (ProvidedConfigPresenterEntity) -> TaskType = ProvidedConfigPresenterEntity::taskType
