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
import fleet.kernel.SharedEntity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.PluginScope
import fleet.kernel.tryWithEntities
import fleet.kernel.withEntities
import fleet.protocol.run.RunTask
import fleet.util.UID

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.launchRunTask(
  runTaskRequestEntity: RunTaskRequestEntity,
  pluginScope: PluginScope,
) {
  // Skip requests that are gone, already have a node, or already failed.
  if (!runTaskRequestEntity.exists()
    || runTaskRequestEntity.runNodeEntity != null
    || runTaskRequestEntity.error != null
  ) return

  val (runConfig, runTask) = withEntities(runTaskRequestEntity) {
    val documentService = DocumentService.workspaceDocumentService()
    // Unsaved documents are saved before the task starts.
    documentService.autoSaveAll()
    val runConfig = runTaskRequestEntity.runConfigEntity
    val runTask = runTaskRequestEntity.runTask
    if (runConfig != null && runTaskRequestEntity.addToRecent == true) {
      tryWithEntities(runConfig) {
        addRunConfigToRecent(runConfig, runTask)
      }
    }
    runConfig to runTask
  }

  // The node is created outside any change, so the request may be deleted meanwhile. The existence
  // check below handles that.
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
        runConfig.nodes?.add(runNodeEntity)
      }

      // attach the node to the request
      runTaskRequestEntity.runNodeEntity = runNodeEntity

      // The key is the config's navigation key, then its default key, then a random ID. Without a
      // config each run gets a fresh key and its own new identity.
      val nodeIdentityKey: String = runConfig?.navigationKey
                                    ?: runConfig?.let { getDefaultNavigationKey(it) }
                                    ?: UID.random().id

      // update the identity with the new root
      val sharedRunNodeIdentity = lookupOne(SharedRunNodeIdentity::key, nodeIdentityKey)
        ?.also { identity ->
          val oldRoot = identity.latestRoot
          identity.latestRoot = runNodeEntity
          // Hidden runs still become latestRoot, but the previous root is kept rather than
          // deleted.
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
        terminal = runNodeEntity as SharedEntity
        columns = 0
        rows = 0
        clearTimestamp = 0L
        owner = runTaskRequestEntity.requestor
      }
    }
  }
}
