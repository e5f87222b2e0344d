/*
 * Links a recent entry to a snapshot-based task config inside the shared change scope.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.RunTaskConfigEntity
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.kernel.SharedChangeScope

private class LinkSnapshotBasedConfigAction(
  private val snapshotBasedConfig: RunTaskConfigEntity,
  private val recent: RecentRunConfigEntity,
) : (SharedChangeScope) -> Unit {
  override fun invoke(scope: SharedChangeScope) {
    // Linking is skipped when the config entity no longer exists at the time this runs.
    if (snapshotBasedConfig.exists()) {
      scope.link(recent, snapshotBasedConfig)
    }
  }
}
