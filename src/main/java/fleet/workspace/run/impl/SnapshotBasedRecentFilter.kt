/*
 * Accepts a recent run entry only when its snapshot is not document-based, so a null snapshot is
 * accepted.
 */
package fleet.workspace.run.impl

import fleet.common.run.impl.RecentRunConfigEntity
import fleet.common.run.impl.RunConfigSnapshot

private object SnapshotBasedRecentFilter : (RecentRunConfigEntity) -> Boolean {
  override fun invoke(recent: RecentRunConfigEntity): Boolean {
    return recent.snapshot !is RunConfigSnapshot.DocumentBased
  }
}
