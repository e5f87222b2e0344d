/*
 * Declares an entity that pairs a TaskType with a function turning a ProvidedRunConfigEntity into
 * a presentation, or into none.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.LegacyEntity

import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigPresentation
import fleet.protocol.run.TaskType

interface ProvidedConfigPresenterEntity : LegacyEntity {

    var taskType: TaskType
    /**
     * The nullable result lets presentation yield none.
     */
    var presentation: (ProvidedRunConfigEntity) -> RunConfigPresentation?

}
