/*
 * Turns run task requests into running nodes and publishes their output. launchRunTask skips
 * requests that are gone, already launched or failed, autosaves documents and may record a recent
 * config. It then runs the task and, in one change, links the new node to the request, the config,
 * a shared identity and a terminal owner. runTask pairs dependency launches with the task's own
 * launch and passes them to launchSequentially. The task is then preprocessed, started by a
 * launcher matched on its type and its output run through processors before publishOutput hands it
 * on; the remaining functions register presentations and Smart Mode problems.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookupOne

import fleet.common.DocumentService
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.api.SharedRunNodeIdentity
import fleet.common.run.api.getDefaultNavigationKey
import fleet.common.run.impl.TerminalOwnerEntity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.PluginScope
import fleet.kernel.tryWithEntities
import fleet.kernel.withEntities
import fleet.protocol.run.RunTask
import fleet.util.UID
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookup
import fleet.api.HostId
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigPresentation
import fleet.common.run.api.location
import fleet.common.run.api.withLocation
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.join
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.mapNotNull
import fleet.kernel.rete.on
import fleet.kernel.saga
import fleet.kernel.shared
import fleet.plugins.smartMode.common.SmartModeProblemEntity
import fleet.plugins.smartMode.common.emptyProblemData
import fleet.plugins.smartMode.common.withDescriptor
import fleet.plugins.smartMode.common.withExtendedTitle
import fleet.plugins.smartMode.common.withHost
import fleet.plugins.smartMode.common.withRestartRequiredRootTag
import fleet.plugins.smartMode.common.withStopRequestedRootTag
import fleet.plugins.smartMode.common.withTitle
import fleet.protocol.run.TaskType
import fleet.util.async.withSupervisor
import fleet.util.logging.KLogger
import fleet.workspace.run.api.ALL_RUN_CONFIGURATIONS
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.RunTaskPreprocessor
import fleet.workspace.run.api.StandardOutputEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

internal suspend fun CoroutineScope.launchRunTask(
  runTaskRequestEntity: RunTaskRequestEntity,
  pluginScope: PluginScope,
) {
  // A request that already has a node or an error was handled before, so calling this again for it
  // launches nothing.
  if (!runTaskRequestEntity.exists()
    || runTaskRequestEntity.runNodeEntity != null
    || runTaskRequestEntity.error != null
  ) return

  val (runConfig, runTask) = withEntities(runTaskRequestEntity) {
    val documentService = DocumentService.workspaceDocumentService()
    documentService.autoSaveAll()
    val runConfig = runTaskRequestEntity.runConfigEntity
    val runTask = runTaskRequestEntity.runTask
    // addToRecent is nullable, so null counts as false here.
    if (runConfig != null && runTaskRequestEntity.addToRecent == true) {
      tryWithEntities(runConfig) {
        RunnerRecentConfigsAction(runConfig, runTask)(this)
      }
    }
    runConfig to runTask
  }

  // The task runs outside any entity scope and can take time, which is why the change below checks
  // again that the request still exists.
  val runNodeEntity: RunNodeEntity = runTask(runTask, pluginScope)

  withEntities(runNodeEntity) {
    change {
      // the request no longer exists, drop the node
      if (!runTaskRequestEntity.exists()) {
        runNodeEntity.delete()
        return@change
      }
      // register the node with the config
      if (runConfig != null && runConfig.exists()) {
        // If nodes is null the node is simply not registered with the config.
        runConfig.nodes?.add(runNodeEntity)
      }

      // attach the node to the request
      runTaskRequestEntity.runNodeEntity = runNodeEntity

      // Key order: the config's navigationKey, then its default key, then a random id; a request
      // without a config gets a random key, so it almost surely creates a new identity.
      val nodeIdentityKey: String = runConfig?.navigationKey
                                    ?: runConfig?.let { getDefaultNavigationKey(it) }
                                    ?: UID.random().id

      // update the identity with the new root
      val sharedRunNodeIdentity = lookupOne(SharedRunNodeIdentity::key, nodeIdentityKey)
        ?.also { identity ->
          val oldRoot = identity.latestRoot
          identity.latestRoot = runNodeEntity
          // Hidden runs take over latestRoot but leave the previous root alive; visible runs
          // delete it.
          if (!runTaskRequestEntity.isHidden) {
            oldRoot.delete()
          }
        }
        ?: newShared(SharedRunNodeIdentity::class) {
          latestRoot = runNodeEntity
          key = nodeIdentityKey
        }

      runTaskRequestEntity.sharedRunNodeIdentity = sharedRunNodeIdentity

      // terminal owner
      newShared(TerminalOwnerEntity::class) {
        terminal = runNodeEntity
        columns = 0
        rows = 0
        clearTimestamp = 0L
        owner = runTaskRequestEntity.requestor
      }
    }
  }
}

/**
 * Created on first use, so the provider runs only when something is logged.
 */
private val runLogger: KLogger by lazy { RunLoggerProvider() }

suspend fun runTask(runTask: RunTask, pluginScope: PluginScope): RunNodeEntity {
  val runningTask = doRunTask(runTask, successors = emptySet(), pluginScope = pluginScope)
  val runNodeEntity = runningTask.runNodeEntity
  // The caller gets the node without waiting; waiting for the task and completing it goes to a
  // saga on pluginScope started with the node.
  pluginScope.saga(runNodeEntity){ runningTask.waitForTaskAndComplete() }
  return runNodeEntity
}

private suspend fun doRunTask(runTask: RunTask, successors: Set<RunTask>, pluginScope: PluginScope): RunningTask {
  runLogger.debug { "Running $runTask" }
  // successors holds every task on the chain that depends on this one. Example: A depends on B and
  // B on A; doRunTask(A, {}) calls doRunTask(B, {A}), which calls doRunTask(A, {A, B}) and fails
  // here.
  if (successors.contains(runTask)) {
    error("Cannot run task '${runTask.title}' because it depends on itself")
  }
  // Dependencies without a location inherit the parent's, and the set drops duplicates.
  val dependencies: Set<RunTask> = runTask.dependencies.map { if (it.location == null) it.withLocation(runTask.location) else it }.toSet()
  // Nothing runs yet: the dependency thunks come first and the task's own launch last, and
  // launchSequentially invokes them.
  return (dependencies.map {
    suspend {
      doRunTask(it, successors + runTask, pluginScope)
    }
  } + suspend {
    launchSingleTask(runTask, successors, pluginScope)
  }).launchSequentially(runTask, pluginScope)
}

private suspend fun launchSingleTask(notProcessedTask: RunTask, successors: Set<RunTask>, pluginScope: PluginScope): RunningTask {
  val actualTask = notProcessedTask.preprocess()
  // Only dependencies the preprocessors added are run here; the original ones were already handled
  // by doRunTask.
  val addedDependenciesDuringPreprocess = actualTask.dependencies - notProcessedTask.dependencies.toSet()

  val task = if (addedDependenciesDuringPreprocess.isNotEmpty()) {
    (addedDependenciesDuringPreprocess.map {
      suspend {
        // The unprocessed task is added to successors so a preprocessor-added dependency that
        // leads back to it is caught as a cycle.
        doRunTask(it, successors + notProcessedTask, pluginScope)
      }
    } + suspend {
      actualTask.launchTask(pluginScope)
    }).launchSequentially(actualTask, pluginScope)
  }
  else {
    actualTask.launchTask(pluginScope)
  }
  return task
}

private suspend fun RunTask.launchTask(pluginScope: PluginScope): SingleRunningTask {
  // Launchers registered for the task type are tried in lookup order and the first non-null output
  // wins; with none, launching fails.
  val output = lookup(launchTaskTypeProperty, type).firstNotNullOfOrNull { launcher ->
    runLogger.debug { "$launcher launches $this" }
    launcher.launch(this)
  } ?: error("Cannot find launcher for $type")

  val (result, outputProcessorJobs) = processOutput(output, this)

  publishOutput(result, pluginScope)
  // The node comes from the launcher's output, while the processed output is what gets published.
  return SingleRunningTask(this, output.runNodeEntity, outputProcessorJobs)
}

private suspend fun processOutput(runOutput: RunOutput, runTask: RunTask): Pair<RunOutput, List<Job>> {
  var resultOutput = runOutput
  val completionJobs = mutableListOf<Job>()
  // Type-specific processors run first, then those for all configurations, each group sorted by
  // order with null treated as 0.
  val processors = lookup(outputProcessorTypeProperty, runTask.type).sortedBy { it.order ?: 0 } +
                   lookup(allConfigurationsOutputProcessorTypeProperty, ALL_RUN_CONFIGURATIONS).sortedBy { it.order ?: 0 }

  processors.forEach { processor ->
    runLogger.debug { "Applying $processor to $resultOutput" }
    val processResult = processor.processOutput(runTask = runTask, previousOutput = resultOutput)
    processResult.completionJob?.let {
      completionJobs += it
    }
    // Each processor receives the output the previous one returned, so they form a chain.
    resultOutput = processResult.newOutput
  }
  return Pair(resultOutput, completionJobs)
}

private suspend fun RunTask.preprocess(): RunTask {
  var currentRunTask = this@preprocess
  // Same ordering as the output processors; each preprocessor gets the task returned by the one
  // before.
  val preprocessors = lookup(preprocessorTypeProperty, type).sortedBy { it.order ?: 0 } +
                      lookup(allConfigurationsPreprocessorTypeProperty, ALL_RUN_CONFIGURATIONS).sortedBy { it.order ?: 0 }

  preprocessors.forEach { preprocessor ->
    runLogger.debug { "Applying $preprocessor to ${this@preprocess.type}" }
    currentRunTask = preprocessor.preprocess(currentRunTask)
  }
  // The location is reset to the original task's, whatever the preprocessors returned.
  return currentRunTask.withLocation(location)
}

suspend fun publishOutput(output: RunOutput, scope: CoroutineScope) {
  // Publishers are tried from the highest priority down, and the first to return non-null takes
  // the output.
  val outputPublisherEntities = byEntityType(OutputPublisherEntity::class).sortedByDescending(OutputPublisherEntity::priority)

  // the first publisher that returns a result takes over the output
  for (publisherEntity in outputPublisherEntities) {
    val publisher = publisherEntity.publisher
    if (publisher.publishOutput(output = output) != null) {
      return
    }
  }

  // no publisher took the output: fall back to the standard output entity
  output.execApiProcess.stdin.close()

  val outputEntity = change {
    StandardOutputEntity(output.runNodeEntity)
  }
  // The saga is started with the new output entity, and coroutineScope makes it wait for
  // everything PublishOutputLambda launches.
  scope.saga(outputEntity) { coroutineScope { PublishOutputLambda(output, outputEntity)(this) } }
}

internal suspend fun runner(pluginScope: PluginScope) {
  withSupervisor { supervisor ->
    (each(RunTaskRequestEntity::class)).collect {
      // Each RunTaskRequestEntity seen is passed to runTaskRequest together with the supervisor
      // scope.
      runTaskRequest(supervisor, pluginScope, it)
    }
  }
}

@ContributionPoint
fun ContributionScope.providedRunConfigPresentation(taskType: TaskType, f: (ProvidedRunConfigEntity) -> RunConfigPresentation) {
  // Stores the task type and the presentation function so the worker below can match them to
  // provided configs.
  new(ProvidedConfigPresenterEntity::class) {
    this.taskType = taskType
    this.presentation = f
  }
}

internal suspend fun startProvidedRunConfigPresentationWorker() {
  val providedConfigs = each(ProvidedRunConfigEntity::class)
    .on(providedRunConfigTaskType)

  val presenters = each(ProvidedConfigPresenterEntity::class)
    .on { it.taskType }

  // Provided configs and presenters are joined on equal task type; each surviving pair launches a
  // change that applies the presentation.
  providedConfigs.join(presenters)
    .mapNotNull(presentationPair)
    .launchOnEach { (providedConfig, presentation) ->
      change(presentationChange(providedConfig, presentation))
    }
}

internal suspend fun createBackendRestartWithRunningConfigurationsProblem(host: HostId, rootTagLabel: String): SmartModeProblemEntity {
  // The problem carries the restart-required root tag built from rootTagLabel.
  val problemData = emptyProblemData.withHost(host)
    .withTitle("Smart Mode restart is required")
    .withDescriptor("Smart Mode will restart when all run configurations are stopped")
    .withExtendedTitle("Smart Mode will restart when there are no running configurations")
    .withRestartRequiredRootTag(rootTagLabel)

  return change {
    // The problem is created as a shared entity inside a change and returned to the caller.
    shared(BackendRestartWithRunningConfigurationsProblemFactory(problemData))
  }
}

internal suspend fun createBackendStopWithRunningConfigurationsProblem(host: HostId, rootTagLabel: String): SmartModeProblemEntity {
  // Same as the restart problem, but tagged with the stop-requested root tag.
  val problemData = emptyProblemData.withHost(host)
    .withTitle("Cannot disable Smart Mode")
    .withDescriptor("Smart Mode will be disabled when there are no running configurations")
    .withExtendedTitle("Smart Mode will stop when there are no running configurations")
    .withStopRequestedRootTag(rootTagLabel)

  return change {
    shared(BackendStopWithRunningConfigurationsProblemFactory(problemData))
  }
}
