// Part of the host stand-in: recents, run task collectors, notifications, terminal owners and run settings.
package fleet.common.run.impl

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.common.document.DocumentEntity
import fleet.common.notifications.NotificationEntity
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.SequentialRunNodeEntity
import fleet.common.settings.SettingKey
import fleet.common.topology.ServiceEntity
import fleet.common.topology.ServiceProvider
import fleet.common.user.UserEntity
import fleet.kernel.SharedEntity
import fleet.kernel.rete.Query
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskDescriptor
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.produceIn

/** How a recent looked when it last ran, enough to make its config again. */
sealed class RunConfigSnapshot {
  abstract val runTask: RunTask
  abstract val navigationKey: String?

  data class DocumentBased(override val runTask: RunTask, val groupName: String) : RunConfigSnapshot() {
    override val navigationKey: String? = null
  }

  sealed class TaskBased : RunConfigSnapshot() {
    abstract val projectRootId: ProjectRootId?
    abstract override val navigationKey: String
  }

  data class Provided(
    override val runTask: RunTask,
    override val projectRootId: ProjectRootId,
    override val navigationKey: String,
    val groupId: String?,
    val fileAddress: FileAddress?,
  ) : TaskBased()

  data class Other(override val runTask: RunTask, override val projectRootId: ProjectRootId?, override val navigationKey: String) : TaskBased()
}

/** A recently run configuration; the newest have the highest [order]. */
interface RecentRunConfigEntity : SharedEntity {
  var snapshot: RunConfigSnapshot?
  var order: Long

  companion object : EntityType<RecentRunConfigEntity>(RecentRunConfigEntity::class) {
    val snapshotAttr = attr<RunConfigSnapshot?>("snapshot")
    val orderAttr = attr<Long>("order")

    fun all(): List<RecentRunConfigEntity> = byEntityType(RecentRunConfigEntity::class)

    fun each(): Query<RecentRunConfigEntity> = fleet.kernel.rete.each(this)

    fun new(init: (RecentRunConfigEntity) -> Unit): RecentRunConfigEntity = Db.create(RecentRunConfigEntity::class).also(init)
  }
}

/** Ties a recent to its config; it goes with either of them. */
interface RecentRunConfigLinkEntity : SharedEntity {
  @CascadeDeleteBy
  var recent: RecentRunConfigEntity
  @CascadeDeleteBy
  var config: RunConfigEntity
}

fun RecentRunConfigEntity.getLink(): RecentRunConfigLinkEntity? = lookupOne(RecentRunConfigLinkEntity::recent, this)

val RecentRunConfigEntity.link: RecentRunConfigLinkEntity?
  @JvmName("link") get() = getLink()

fun RunConfigEntity.getRecentLink(): RecentRunConfigLinkEntity? = lookupOne(RecentRunConfigLinkEntity::config, this)

/** Records that [runConfiguration] was made for, and belongs to, [owner]. */
interface ConfigurationComposition : SharedEntity {
  var owner: Entity?
  var runConfiguration: RunConfigEntity?
}

interface RunConfigDocumentEntity : SharedEntity {
  var document: DocumentEntity
}

interface DocumentBasedRunConfigGroupEntity : SharedEntity {
  var groupName: String
}

/** The configs one provider reports for one project root. */
interface ProvidedRunConfigGroupEntity : SharedEntity {
  var groupName: String
  var id: String
  var provider: ServiceProvider
}

/** The owner of a run's terminal, with its size. */
interface TerminalOwnerEntity : SharedEntity {
  var terminal: SharedEntity?
  var owner: UserEntity?
  var rows: Int
  var columns: Int
  var clearTimestamp: Long
}

data class RunTaskExecutionProblem(val description: String, val runConfigurationName: String)

/**
 * A host service that reports the run tasks of project roots. Here it answers from what its caller stored on it:
 * the tasks of each root, the run tasks it intercepted and the problems it met.
 */
interface RunTaskCollectorService : ServiceEntity {
  var runTasks: Map<ProjectRootId, StateFlow<List<TaskDescriptor>>>?
  var interceptedRunTasks: Map<ProjectRootId, Flow<RunTask>>?
  var executionProblems: Map<ProjectRootId, Flow<RunTaskExecutionProblem>>?

  fun findAllProjectRunTasks(projectRootId: ProjectRootId): Flow<TaskDescriptor> =
    runTasks?.get(projectRootId)?.value.orEmpty().asFlow()

  /** Gets the root's tasks each time they change, starting with the current ones; null for a root it does not know. */
  suspend fun subscribeOnRunTask(projectRootId: ProjectRootId): ReceiveChannel<List<TaskDescriptor>>? =
    runTasks?.get(projectRootId)?.produceIn(CoroutineScope(currentCoroutineContext()))

  fun susbcribeToInterceptedRunTasks(projectRootId: ProjectRootId): Flow<RunTask> =
    interceptedRunTasks?.get(projectRootId) ?: emptyFlow()

  fun susbcribeToRunTasksExecutionProblems(projectRootId: ProjectRootId): Flow<RunTaskExecutionProblem> =
    executionProblems?.get(projectRootId) ?: emptyFlow()
}

interface RunTaskExecutionProblemNotification : NotificationEntity {
  var description: String
  var runConfigurationName: String
}

interface WorkspaceConfigurationsAvailableNotification : NotificationEntity {
  var configurationProviderId: String
  var configurationProviderName: String
  var detectedConfigurationsCount: Int
}

object OutputBufferLines : SettingKey<Int>("run.outputBufferLines", 5000)

val recentConfigurationsSize = SettingKey("run.recentConfigurationsSize", 10)

/** Whether the task asks that its process info (such as its working directory) be kept up to date. */
fun RunTask.isVerboseProcessInfoRequired(): Boolean = meta.containsKey("VERBOSE_PROCESS_INFO")

/** Provided configs (their tasks come from the backend) with a run that has not ended. */
val backendDependentRunningConfigs: List<ProvidedRunConfigEntity>
  get() = byEntityType(ProvidedRunConfigEntity::class).filter { config -> config.nodes.any { it.exists() && !it.status.terminal } }

const val backendRestartWithRunningConfigurationsSmartModeProblem = "run.backendRestartWithRunningConfigurations"

const val backendStopWithRunningConfigurationsSmartModeProblem = "run.backendStopWithRunningConfigurations"

/** This node, then its descendants. */
fun RunNodeEntity.traverse(): List<RunNodeEntity> =
  listOf(this) + ((this as? SequentialRunNodeEntity)?.nodes.orEmpty().flatMap { it.traverse() })
