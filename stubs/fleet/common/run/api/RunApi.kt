// Part of the host stand-in: run nodes, run requests, process info, attaching, and run configurations.
package fleet.common.run.api

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.api.Location
import fleet.api.exec.Line
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.output.EntityWithOutput
import fleet.common.run.impl.ConfigurationComposition
import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity
import fleet.common.run.impl.ProvidedRunConfigGroupEntity
import fleet.common.user.UserEntity
import fleet.kernel.SharedEntity
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

enum class RunNodeStatus(val terminal: Boolean) { RUNNING(false), SUCCEED(true), FAILED(true), STOPPED(true) }

/** One run: a process, a download, or a sequence of such nodes. */
interface RunNodeEntity : EntityWithOutput {
  var title: String
  var status: RunNodeStatus
  var lifecycleStatus: String?
  /** Its place among the nodes of its sequential parent. */
  var order: Long
}

fun ChangeScope.RunNodeEntity(title: String): RunNodeEntity = new(RunNodeEntity::class) {
  this.title = title
  status = RunNodeStatus.RUNNING
}

private val statusAttr = Attribute<RunNodeStatus>("status")

/** A node that runs its [nodes] one after another. */
interface SequentialRunNodeEntity : RunNodeEntity {
  var nodes: List<RunNodeEntity>

  /** While it runs, a failed or stopped child ends it too. */
  override var status: RunNodeStatus
    get() = this[statusAttr].takeIf { it != RunNodeStatus.RUNNING }
            ?: nodes.map { it.status }.firstOrNull { it == RunNodeStatus.FAILED || it == RunNodeStatus.STOPPED }
            ?: RunNodeStatus.RUNNING
    set(value) = Db.set(eid, statusAttr.name, value)

  fun addNode(node: RunNodeEntity, index: Long) {
    node.order = index
    nodes = nodes + node
  }

  fun launchFailed() {
    status = RunNodeStatus.FAILED
  }

  fun nodeFailed() {
    status = RunNodeStatus.FAILED
  }

  /** Ends this node as its children ended: FAILED or STOPPED as one of them, else SUCCEED. */
  fun nodeFinished() {
    status = status.takeIf { it.terminal } ?: RunNodeStatus.SUCCEED
  }

  fun withLifecycleStatus(lifecycleStatus: String?) {
    this.lifecycleStatus = lifecycleStatus
  }
}

/** The topmost node of the run this node belongs to. */
val RunNodeEntity.root: RunNodeEntity
  get() = byEntityType(SequentialRunNodeEntity::class).firstOrNull { this in it.nodes }?.root ?: this

/** The latest run of a configuration (or of one key). */
interface SharedRunNodeIdentity : SharedEntity {
  var key: String
  var latestRoot: RunNodeEntity
}

/** A front end's request to run [runTask]; the runner answers it with [runNodeEntity] or [error]. */
interface RunTaskRequestEntity : SharedEntity {
  var runTask: RunTask
  var runConfigEntity: RunConfigEntity?
  var addToRecent: Boolean?
  var isHidden: Boolean
  var requestor: UserEntity?
  var runNodeEntity: RunNodeEntity?
  var sharedRunNodeIdentity: SharedRunNodeIdentity?
  var error: String?
}

interface ProcessInfoEntity : SharedEntity {
  var pid: Long
  var runNodeEntity: RunNodeEntity
  var program: String
  var args: List<String>
  var workingDir: FileAddress
  var cwd: String?
  var exitCode: Int?
}

fun ChangeScope.ProcessInfoEntity(pid: Long, runNodeEntity: RunNodeEntity, program: String, args: List<String>, workingDir: FileAddress): ProcessInfoEntity =
  new(ProcessInfoEntity::class) {
    this.pid = pid
    this.runNodeEntity = runNodeEntity
    this.program = program
    this.args = args
    this.workingDir = workingDir
  }

fun RunNodeEntity.getProcessInfoEntity(): ProcessInfoEntity? = lookupOne(ProcessInfoEntity::runNodeEntity, this)

/** Input a front end types into a run. */
class StdinCommand(val bytes: ByteArray)

/** What a front end shows of a run's output. */
sealed interface TerminalCommand {
  val timestamp: Long

  /** One line of the output, numbered by [timestamp]. */
  data class AppendHistory(val line: Line, override val timestamp: Long, val lineNumber: Long) : TerminalCommand
}

/** Lets a front end see the output of the entity with a uid and send it input. */
interface AttachApi {
  /** The output after [lastTimestamp], in batches, while [stdin] reaches the run. */
  suspend fun attach(entityWithOutput: UID, stdin: Flow<StdinCommand>, lastTimestamp: Long): Flow<List<TerminalCommand>>
}

val AttachApiRemoteApiDescriptorImpl: RemoteApiDescriptor<AttachApi>? = object : RemoteApiDescriptor<AttachApi> {}

val jsonIgnoreUnknownKeys: Lazy<Json> = lazy { Json { ignoreUnknownKeys = true } }

/** The task's own settings, decoded from its task JSON. */
inline fun <reified T> RunTask.configuration(): T = jsonIgnoreUnknownKeys.value.decodeFromJsonElement(task)

private const val LOCATION = "location"

/** The project root the task runs for, if it is tied to one. */
val RunTask.location: SharedProjectRootEntity?
  get() = meta[LOCATION]?.let { UID(it).byUidOrNull() }

fun RunTask.withLocation(location: SharedProjectRootEntity?): RunTask =
  copy(meta = if (location == null) meta - LOCATION else meta + (LOCATION to location.uid.id))

fun RunTask.projectDir(): FileAddress? = location?.fileAddress

data class RunConfigPresentation(val title: String)

interface RunConfigEntity : SharedEntity {
  val type: TaskType
  val navigationKey: String?

  /** The run nodes started from this config. */
  val nodes: MutableSet<RunNodeEntity>
    get() = this[nodesAttr] ?: LinkedHashSet<RunNodeEntity>().also { Db.set(eid, nodesAttr.name, it) }
}

private val nodesAttr = Attribute<MutableSet<RunNodeEntity>?>("nodes")

/** A config written in a run.json document. */
interface DocumentBasedRunConfigEntity : RunConfigEntity {
  val name: String
  var groupEntity: DocumentBasedRunConfigGroupEntity
}

/** A config a run task collector reports for a project root. */
interface ProvidedRunConfigEntity : RunConfigEntity {
  var name: String
  override var type: TaskType
  var sharedProjectRootEntity: SharedProjectRootEntity
  var location: Location
  var groupEntity: ProvidedRunConfigGroupEntity?
  var owner: Entity?
  /** What a presenter of its type made of it. */
  var presentation: RunConfigPresentation?

  fun presentation(): RunConfigPresentation = presentation ?: RunConfigPresentation(name)
}

/** A config made from a run task. */
interface RunTaskConfigEntity : RunConfigEntity {
  var runTask: RunTask
  override var navigationKey: String?
  var sharedProjectRootEntity: SharedProjectRootEntity?

  override val type: TaskType get() = runTask.type

  fun presentation(): RunConfigPresentation = RunConfigPresentation(runTask.title)
}

/** A key that stays the same for the same config made again. */
fun RunConfigEntity.getDefaultNavigationKey(): String = when (this) {
  is ProvidedRunConfigEntity -> "${sharedProjectRootEntity.id}/$type/$name"
  is RunTaskConfigEntity -> "${sharedProjectRootEntity?.id}/$type/${runTask.title}"
  is DocumentBasedRunConfigEntity -> "${groupEntity.groupName}/$type/$name"
  else -> uid.id
}

@JvmName("defaultNavigationKey")
fun getDefaultNavigationKey(config: RunConfigEntity): String = config.getDefaultNavigationKey()

/** The task config that [owner] holds for this task, made (with its composition) if there is none. */
suspend fun RunTask.getOrCreateRunTaskConfiguration(projectRoot: SharedProjectRootEntity?, owner: Entity, navigationKey: String?): RunTaskConfigEntity {
  val task = this
  return change {
    lookup(ConfigurationComposition::owner, owner).firstNotNullOfOrNull { it.runConfiguration as? RunTaskConfigEntity }
    ?: new(RunTaskConfigEntity::class) {
      runTask = task
      this.navigationKey = navigationKey
      sharedProjectRootEntity = projectRoot
    }.also { config ->
      new(ConfigurationComposition::class) {
        this.owner = owner
        runConfiguration = config
      }
    }
  }
}
