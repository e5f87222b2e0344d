/*
 * Runs a list of task launchers one after another under a single sequential run node.
 * launchSequentially creates that node as RUNNING and starts two sagas. The first drives runTasks,
 * which launches each task in turn, registers its node as a child and waits for it. The second
 * follows the latest child, copying the sequential node's terminal owner onto it and its progress
 * back up. Once the last child reaches a terminal status, its lifecycle status is copied to the
 * sequential node.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.SequentialRunNodeEntity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.WithMatchResult
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.mapNotNull
import fleet.kernel.rete.query
import fleet.kernel.saga
import fleet.kernel.tryWithCondition
import fleet.kernel.waitFor
import fleet.protocol.run.RunTask
import fleet.util.async.catching
import kotlinx.coroutines.launch

internal suspend fun runTasks(
  launchers: List<suspend () -> RunningTask>,
  sequentialRunNodeEntity: SequentialRunNodeEntity,
  pluginScope: PluginScope,
  task: RunTask,
) {
  // Position of each child within the sequential node; it is incremented only when a node is
  // actually added, so the first child gets 0.
  var index = 0L
  for (launcher in launchers) {
    if (logger.isDebugEnabled()) {
      logger.debug("Launching dependency $launcher")
    }
    val runResult = catching {
      launcher()
    }
    // A launcher that throws marks the sequential node as launch-failed and rethrows the error, so
    // no later launcher runs.
    val runningTask = runResult.fold(onSuccess = { result ->
      result
    }, onFailure = { failure ->
      if (logger.isWarnEnabled()) {
        logger.warn(failure, "launcher failed to launch task $task")
      }
      change {
        sequentialRunNodeEntity.launchFailed()
      }
      throw failure
    })

    val runNodeEntity = runningTask.runNodeEntity
    // Waits for the launched node only while it still exists
    val matchResult = tryWithCondition({ runNodeEntity.exists() }) {
      change {
        sequentialRunNodeEntity.addNode(runNodeEntity, index++)
      }
      runningTask.waitForTaskAndComplete()
    }
    // A Failure result from the existence condition marks the sequential node as failed, and no
    // later launcher runs.
    if (matchResult is WithMatchResult.Failure) {
      change { sequentialRunNodeEntity.nodeFailed() }
      break
    } else if (matchResult is WithMatchResult.Success && sequentialRunNodeEntity.status != RunNodeStatus.RUNNING) {
      break
    }
  }

  // Reached after every launcher has run or after a break; a rethrown launcher failure skips this
  // step.
  change {
    sequentialRunNodeEntity.nodeFinished()
  }

  // A separate saga waits for the last added child to reach a terminal status and then copies its
  // lifecycle status onto the sequential node; if no child was added, nothing is copied.
  sequentialRunNodeEntity.nodes.lastOrNull()?.let { runNodeEntity ->
    saga(pluginScope, sequentialRunNodeEntity, runNodeEntity) {
      nodeResultCondition(runNodeEntity) {
        change {
          sequentialRunNodeEntity.withLifecycleStatus(runNodeEntity.lifecycleStatus)
        }
      }
    }
  }
}

/**
 * Creates a RUNNING sequential node for [runTask] and runs the launchers one after another under
 * it. The running child, the last one added, gets the sequential node's terminal owner, and its
 * progress is shown on the sequential node.
 */
internal suspend fun List<suspend () -> RunningTask>.launchSequentially(runTask: RunTask, pluginScope: PluginScope): RunningTask {
  val sequentialRunNodeEntity = change {
    newShared(SequentialRunNodeEntity::class, SetRunNodeTitleAndStatus(runTask))
  }
  saga(pluginScope, sequentialRunNodeEntity) {
    runTasks(this@launchSequentially, sequentialRunNodeEntity, pluginScope, runTask)
  }
  saga(pluginScope, sequentialRunNodeEntity) {
    // Nulls are dropped, so nothing is wired up until the first child exists; after that, each
    // newer last child gets its own terminal owner and progress mirroring.
    query { sequentialRunNodeEntity.nodes.lastOrNull() }.mapNotNull { it }.launchOnEach { runNodeEntity ->
      launch {
        query(TerminalOwnerSnapshot(sequentialRunNodeEntity)).mapNotNull { it }.launchOnEach { (owner, rows, columns) ->
          change(TerminalOwnerChange(runNodeEntity, owner, rows, columns))
        }
      }
      query(ProgressRatioOf(runNodeEntity)).launchOnEach { progressRatio ->
        change(PropagateProgressChange(progressRatio, sequentialRunNodeEntity))
      }
    }
  }
  return SequentialRunningTask(runTask, sequentialRunNodeEntity)
}

/**
 * Runs [f] once [runNodeEntity] has its result.
 */
internal suspend fun nodeResultCondition(runNodeEntity: RunNodeEntity, f: suspend () -> Unit) {
  waitFor { runNodeEntity.status.terminal }
  f()
}
