package fleet.workspace.run.impl.test

import com.jetbrains.rhizomedb.lookupOne

import fleet.common.run.impl.test.FailedTestNodeRerunEntity
import fleet.common.run.impl.test.RerunTestNodeContextEntity
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.waitFor

import kotlinx.coroutines.launch

/**
 * Merges each rerun of a test node into the original tree once the rerun has run.
 */
internal suspend fun rerunTreeMerger(pluginScope: PluginScope) {
  each(RerunTestNodeContextEntity::class).launchOnEach { rerunContext ->
    waitFor(RerunTreeMergerCondition(rerunContext))
    // The rerun's tree is complete only when its run node has ended.
    rerunContext.runTaskRequestEntity.runNodeEntity?.let { rerunRunNodeEntity ->
      waitFor { rerunRunNodeEntity.status.terminal }
    }
    // The merge takes the original's failed rerun record from the run node of an earlier rerun,
    // which is then deleted unless test nodes came of it.
    val previousRerunRunNodeEntity = lookupOne(FailedTestNodeRerunEntity::originalNode, rerunContext.testNode)?.failedRunNodeEntity
    change(RerunTreeMergerChange(rerunContext))
    previousRerunRunNodeEntity?.let { pluginScope.launch(block = handleFailedTestTreeNodeRerunBody(it)) }
  }
}
