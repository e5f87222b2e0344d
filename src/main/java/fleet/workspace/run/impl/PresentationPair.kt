package fleet.workspace.run.impl

import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigPresentation
import fleet.kernel.rete.JoinPair
import fleet.protocol.run.TaskType

// Pairs a provided config with the presentation its presenter builds, or null if there is none
val presentationPair: (JoinPair<ProvidedRunConfigEntity, ProvidedConfigPresenterEntity, TaskType>) -> Pair<ProvidedRunConfigEntity, RunConfigPresentation>? = { (providedConfig, presenter) ->
    presenter.presentation(providedConfig)?.let {
        // Reached only for a non-null presentation; a null one makes the lambda return null, so no
        // pair forms.
        providedConfig to it
    }
}
