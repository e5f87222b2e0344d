/*
 * Mirrors the build progresses reported by each BuildProgressService into shared
 * BuildProgressEntity nodes, each with a terminal-style output. For each service, a subscription
 * to its list of progresses starts one collector per progress id that has no collector running
 * yet. Each collector finds or creates the entity and its PTY output, then reads events starting
 * from the last stored event id. A finished build also marks the project import as failed or
 * successful.
 */
package fleet.workspace.run.impl.build

import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.BuildOutputEvent
import fleet.api.BuildProgressDescriptor
import fleet.api.BuildProgressId
import fleet.api.BuildResult
import fleet.api.ExitStatus
import fleet.api.FinishBuildEvent
import fleet.api.StartBuildEvent
import fleet.api.exec.ExecApiProcess
import fleet.common.BuildProgressService
import fleet.common.run.impl.build.BuildProgressEntity
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.shared
import fleet.kernel.withEntities
import fleet.plugins.smartMode.workspace.cleanupLastImportingProblems
import fleet.plugins.smartMode.workspace.registerProjectImportProblem
import fleet.plugins.smartMode.workspace.registerSuccessfulProjectImport
import fleet.rpc.client.durable
import fleet.rpc.core.Blob
import fleet.util.withoutCausality
import fleet.workspace.run.api.PtyOutputEntity
import fleet.workspace.run.api.getPtyOutputEntity
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collectLatest

suspend fun backendBuildProgressUpdating(pluginScope: PluginScope) {
  launchOnEachEntity(BuildProgressService::class) { backend ->
    durable {
      // The set is read by the collectLatest body and written by completion handlers that may run
      // concurrently, so it is a concurrent set; removing an id when its collector ends lets a
      // later list that still holds that id start a new collector.
      val activeSubscriptions = ConcurrentHashMap.newKeySet<BuildProgressId>()
      launch {
        val flow = withoutCausality { backend.subscribeForProgresses() }
        // The inner launch runs in the scope of the outer launch, not in this block, so collectors
        // already started keep running when a newer list arrives.
        flow.collectLatest { buildProgresses ->
          val newProgresses = buildProgresses
            .filter { it.id !in activeSubscriptions }.associateBy { it.id }
          newProgresses.values.forEach { progress ->
            activeSubscriptions.add(progress.id)
            launch {
              appendToBuildOutput(pluginScope, backend, progress)
            }.invokeOnCompletion {
              activeSubscriptions.remove(progress.id)
            }
          }
        }
      }
    }
  }
}

private suspend fun appendToBuildOutput(
  pluginScope: PluginScope,
  backend: BuildProgressService,
  progress: BuildProgressDescriptor,
) {
  val buildProgressEntity = getOrCreateBuildProgressNode(pluginScope, progress)
  // Passing the stored event id, or 0 when none is stored, lets a restarted collector continue
  // where the previous one stopped.
  val eventsFlow = backend.subscribe(progress.id, buildProgressEntity.lastReceivedEventId ?: 0)
  val ptyOutputEntity = requireNotNull(buildProgressEntity.getPtyOutputEntity()) {
    "PTY output entity should be created for $buildProgressEntity"
  }
  withEntities(buildProgressEntity, ptyOutputEntity) {
    eventsFlow.collect { event ->
      when (event) {
        is StartBuildEvent -> {
          cleanupLastImportingProblems(progress.configFileAddress)
        }
        is FinishBuildEvent -> {
          change { buildProgressEntity.buildResult = event.result }
          if (event.result == BuildResult.Failure) {
            registerProjectImportProblem(progress)
          } else if (event.result == BuildResult.Success) {
            registerSuccessfulProjectImport(progress)
          }
          // Closing the process ends the terminal output once the build has finished.
          ptyOutputEntity.execApiProcess.close()
        }
        is BuildOutputEvent -> {
          // Turn bare LF into CRLF for the terminal output
          val messageWithCorrectLineSeparator = event.message.replace("(?<!\r)\n".toRegex(), "\r\n")
          (ptyOutputEntity.execApiProcess.stdout as Channel<Blob>).send(Blob(messageWithCorrectLineSeparator.toByteArray()))
        }
      }
      // The id is stored after every event, whatever its type, and only once that event has been
      // handled.
      change { buildProgressEntity.lastReceivedEventId = event.id }
    }
  }
}

private suspend fun getOrCreateBuildProgressNode(
  pluginScope: PluginScope,
  progress: BuildProgressDescriptor,
): BuildProgressEntity {
  // An existing entity is returned as it is, so no second PTY output is created for it.
  val buildProgressEntity = lookupOne(BuildProgressEntity::id, progress.id)
  if (buildProgressEntity != null) {
    return buildProgressEntity
  }
  return change {
    shared {
      // Remove finished builds of the same config before creating a new node
      lookup(BuildProgressEntity::configFileAddress, progress.configFileAddress)
        .filter { it.buildResult != null }
        .forEach { delete(it) }
      new(BuildProgressEntity::class) {
        id = progress.id
        configFileAddress = progress.configFileAddress
        title = progress.title
      }
    }.also {
      // Unlimited capacity means the send in appendToBuildOutput never suspends while it waits for
      // a reader.
      val stdout = Channel<Blob>(Channel.UNLIMITED)
      val stderr = Channel<Blob>(Channel.UNLIMITED)
      val process = ExecApiProcess(
        null,
        Channel(),
        stdout,
        stderr,
        Channel(),
        CompletableDeferred(ExitStatus.ExitCode(0)),
        true,
      )
      PtyOutputEntity(process, it, pluginScope, 300)
    }
  }
}
