// Part of the host stand-in: interceptors of a backend stop, and project import problems.
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.BuildProgressDescriptor
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.shared
import fleet.plugins.smartMode.common.SmartModeProblemDomain
import fleet.plugins.smartMode.common.SmartModeProblemEntity
import fleet.plugins.smartMode.common.SmartModeProblemSeverity
import fleet.plugins.smartMode.common.emptyProblemData
import fleet.plugins.smartMode.common.withTitle
import fleet.util.openmap.SerializableKey
import java.util.concurrent.CopyOnWriteArrayList

enum class StopBackendInterceptorResult { CONTINUE }

/** Asked before the backend of [host] stops or restarts; it may hold the stop until it answers. */
interface StopBackendInterceptor {
  suspend fun run(host: HostId, rootTagLabel: String, restart: Boolean): StopBackendInterceptorResult
}

private val interceptors = CopyOnWriteArrayList<StopBackendInterceptor>()

fun ContributionScope.restartBackendInterceptor(interceptor: StopBackendInterceptor) {
  interceptors.add(interceptor)
}

/** Runs the registered interceptors in turn, as the host does before it stops the backend of [host]. */
suspend fun runStopBackendInterceptors(host: HostId, rootTagLabel: String, restart: Boolean): List<StopBackendInterceptorResult> =
  interceptors.map { it.run(host, rootTagLabel, restart) }

const val ProjectImportProblem = "projectImport"
val ConfigFileKey = SerializableKey<FileAddress, SmartModeProblemDomain>("configFile")

private fun importProblems(configFileAddress: FileAddress) = byEntityType(SmartModeProblemEntity::class)
  .filter { it.problemId == ProjectImportProblem && it.data[ConfigFileKey] == configFileAddress }

/** Drops the import problems of [configFileAddress]. */
suspend fun cleanupLastImportingProblems(configFileAddress: FileAddress) {
  change { shared { importProblems(configFileAddress).forEach { delete(it) } } }
}

suspend fun registerProjectImportProblem(progress: BuildProgressDescriptor) {
  change {
    shared {
      new(SmartModeProblemEntity::class) {
        problemId = ProjectImportProblem
        severity = SmartModeProblemSeverity.Error
        data = emptyProblemData.withTitle(progress.title).assoc(ConfigFileKey, progress.configFileAddress)
      }
    }
  }
}

suspend fun registerSuccessfulProjectImport(progress: BuildProgressDescriptor) = cleanupLastImportingProblems(progress.configFileAddress)
