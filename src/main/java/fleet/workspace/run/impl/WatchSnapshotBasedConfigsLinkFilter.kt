/*
 * Accepts a recent run entry only when its linked configuration is referenced by exactly one
 * composition, and that composition's owner is a recent run entry. A missing link, config or
 * composition gives false.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.lookupImpl
import fleet.common.run.impl.ConfigurationComposition
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.common.run.impl.getLink

internal object WatchSnapshotBasedConfigsLinkFilter : (RecentRunConfigEntity) -> Boolean {
  override fun invoke(recent: RecentRunConfigEntity): Boolean {
    return recent.getLink()?.config?.let { config ->
      val prop = ConfigurationComposition::runConfiguration
      val matches = lookupImpl(DbContext.threadBound.impl, prop, config, ConfigurationComposition::class)
      // at most one composition may reference the config
      var single: ConfigurationComposition? = null
      var found = false
      for (element in matches) {
        // Throws on a second match and names both elements.
        if (found) {
          throw IllegalArgumentException("Collection contains more than one matching element: $single, $element  searched prop $prop and value $config")
        }
        single = element
        found = true
      }
      single?.owner
    } is RecentRunConfigEntity
  }
}
