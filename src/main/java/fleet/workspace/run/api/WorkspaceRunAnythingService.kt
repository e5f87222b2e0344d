/*
 * Serves RunAnythingApi from the WorkspaceRunAnythingProvider entities in the database. To list
 * providers, it filters every entity of that type by isApplicable(projectId). Command and task
 * requests resolve a single provider by id through findProvider and delegate to it. An unknown or
 * inapplicable provider gives an empty flow or a null task instead of an error.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookup

import fleet.api.ProjectRootId
import fleet.protocol.run.RunAnythingApi
import fleet.protocol.run.RunAnythingProviderDescriptor
import fleet.protocol.run.RunAnythingProviderId
import fleet.protocol.run.RunTask

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow

class WorkspaceRunAnythingService : RunAnythingApi {
  override suspend fun findRunAnythingProviders(projectId: ProjectRootId): Flow<RunAnythingProviderDescriptor> =
    byEntityType(WorkspaceRunAnythingProvider::class).filter {
      it.isApplicable(projectId)
    }.map {
      // The descriptor carries only the id, aliases and icon. Callers must send the id back to
      // reach the provider.
      RunAnythingProviderDescriptor(it.id, it.commandAliases, it.icon)
    }.asFlow()

  override suspend fun getCommands(
    projectId: ProjectRootId,
    providerId: RunAnythingProviderId,
    pattern: String,
    maxItems: Int
  ): Flow<String> =
    findProvider(projectId, providerId)?.getCommands(projectId, pattern, maxItems)?.asFlow() ?: emptyFlow()

  override suspend fun getRunTask(
    projectId: ProjectRootId,
    providerId: RunAnythingProviderId,
    command: String
  ): RunTask? =
    findProvider(projectId, providerId)?.getRunTask(projectId, command)

  private suspend fun findProvider(projectId: ProjectRootId, providerId: RunAnythingProviderId): WorkspaceRunAnythingProvider? {
    val providers = lookup(WorkspaceRunAnythingProvider::id, providerId).filter {
      it.isApplicable(projectId)
    }
    // null when nothing matches, but more than one match is an error
    var single: WorkspaceRunAnythingProvider? = null
    var found = false
    for (provider in providers) {
      // For example, if two applicable providers share an id, the second iteration throws
      // IllegalArgumentException and names both. With zero matches the loop never runs, and null
      // is returned.
      require(!found) { "Collection contains more than one matching element: $single, $provider" }
      single = provider
      found = true
    }
    return single
  }

}
