/*
 * Builds a coroutine body that, when run, deletes the rerun's run if nothing refers to it.
 */
package fleet.workspace.run.impl.test

import fleet.common.run.api.RunNodeEntity

import kotlinx.coroutines.CoroutineScope

fun handleFailedTestTreeNodeRerunBody(rerunRunNodeEntity: RunNodeEntity): suspend CoroutineScope.() -> Unit = {
  rerunRunNodeEntity.deleteIfNoAssociatedTestNodes()
}
