package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Indexed
import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.ProjectRootId
import fleet.kernel.plugins.ContributionPoint
import fleet.protocol.run.RunAnythingProviderId
import fleet.protocol.run.RunTask

/**
 * Gives Run Anything the commands of one kind of task; WorkspaceRunAnythingService asks each
 * provider that is applicable to the project.
 */
@ContributionPoint
interface WorkspaceRunAnythingProvider : LegacyEntity {

  @Indexed
  var id: RunAnythingProviderId

  var commandAliases: List<String>

  var icon: String?

  suspend fun isApplicable(projectId: ProjectRootId): Boolean

  suspend fun getCommands(projectId: ProjectRootId, pattern: String, maxItems: Int): List<String>

  suspend fun getRunTask(projectId: ProjectRootId, command: String): RunTask?
}
