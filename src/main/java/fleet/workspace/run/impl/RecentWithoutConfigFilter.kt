/*
 * Keeps only recent entries whose link is null, meaning no config is linked to them.
 */
package fleet.workspace.run.impl

import fleet.common.run.impl.RecentRunConfigEntity
import fleet.common.run.impl.link

internal object RecentWithoutConfigFilter : (RecentRunConfigEntity) -> Boolean {
  override fun invoke(recent: RecentRunConfigEntity): Boolean {
    return recent.link == null
  }
}
