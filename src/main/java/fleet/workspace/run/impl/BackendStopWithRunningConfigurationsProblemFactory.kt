/*
 * Reports the smart-mode problem for a backend stop while run configurations are still running, at
 * Error severity and with the problem data given at construction. The class is itself a function
 * from SharedChangeScope to the resulting entity, so it can be stored and invoked later with a
 * scope.
 */
package fleet.workspace.run.impl

import fleet.common.run.impl.backendStopWithRunningConfigurationsSmartModeProblem
import fleet.kernel.SharedChangeScope
import fleet.plugins.smartMode.common.SmartModeProblemDomain
import fleet.plugins.smartMode.common.SmartModeProblemEntity
import fleet.plugins.smartMode.common.SmartModeProblemSeverity
import fleet.plugins.smartMode.common.createOrUpdateSmartModeProblemEntity
import fleet.util.openmap.SerializableOpenMap

internal class BackendStopWithRunningConfigurationsProblemFactory(private val problemData: SerializableOpenMap<SmartModeProblemDomain>) : (SharedChangeScope) -> SmartModeProblemEntity {
  override fun invoke(shared: SharedChangeScope): SmartModeProblemEntity {
    // with(shared) makes the scope the receiver for this call, and the problem data is passed
    // through as given.
    return with(shared) {
      createOrUpdateSmartModeProblemEntity(
        backendStopWithRunningConfigurationsSmartModeProblem,
        null,
        SmartModeProblemSeverity.Error,
        problemData
      )
    }

  }
}
