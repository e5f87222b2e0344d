// Part of the host stand-in: run tasks and their types as the host's run protocol gives them.
package fleet.protocol.run

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.rpc.RemoteApiDescriptor
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class TaskType(val id: String)

/** A task to run: [task] is the configuration its [type] reads. */
@Serializable
data class RunTask(
  val title: String,
  val type: TaskType,
  val workingDir: FileAddress,
  val task: JsonElement,
  val environment: Map<String, String> = emptyMap(),
  val envFile: FileAddress? = null,
  val dependencies: List<RunTask> = emptyList(),
  val meta: Map<String, String> = emptyMap(),
)

@Serializable
data class CommandLineTask(val program: String, val args: List<String> = emptyList(), val pty: Boolean = false) {
  companion object {
    val TYPE = TaskType("command")
  }
}

/** A file to download, unpacked when [unzip], with [executablePaths] made executable. */
@Serializable
data class DownloadRunTask(
  val name: String,
  val uri: String,
  val version: String,
  val unzip: Boolean = false,
  val executablePaths: List<String> = emptyList(),
) {
  companion object {
    val TYPE = TaskType("download")
  }
}

/** A command line run in a terminal emulator; its task is a [CommandLineTask]. */
object AlacrittyTask {
  val TYPE = TaskType("alacritty")
}

@Serializable
data class TaskDescriptor(val name: String, val type: TaskType)

@Serializable
data class RunAnythingProviderId(val id: String)

data class RunAnythingProviderDescriptor(val id: RunAnythingProviderId, val commandAliases: List<String>, val icon: String?)

interface RunAnythingApi {
  suspend fun findRunAnythingProviders(projectId: ProjectRootId): Flow<RunAnythingProviderDescriptor>

  suspend fun getCommands(projectId: ProjectRootId, providerId: RunAnythingProviderId, pattern: String, maxItems: Int): Flow<String>

  suspend fun getRunTask(projectId: ProjectRootId, providerId: RunAnythingProviderId, command: String): RunTask?
}

val RunAnythingApiRemoteApiDescriptorImpl: RemoteApiDescriptor<RunAnythingApi> = object : RemoteApiDescriptor<RunAnythingApi> {}
