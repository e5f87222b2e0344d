/*
 * Suspending callback that takes a provided run config and runs a kernel change that relinks the
 * stored recent entry to that config through ReplaceRecentChange.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope

private class ProvidedRecentChangeAction(
  private val recent: RecentRunConfigEntity
) : suspend (CoroutineScope, ProvidedRunConfigEntity) -> Unit {
  override suspend fun invoke(
    scope: CoroutineScope,
    entity: ProvidedRunConfigEntity
  ) {
    change(ReplaceRecentChange(recent, entity))
  }
}
