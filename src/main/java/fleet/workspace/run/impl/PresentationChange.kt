/*
 * Builds a change-scope callback that assigns the given presentation to the provided config and
 * ignores the scope it receives.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigPresentation

fun presentationChange(providedConfig: ProvidedRunConfigEntity, presentation: RunConfigPresentation): (ChangeScope) -> Unit = { _ ->
    providedConfig.presentation = presentation
}
