package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.lookupOne

import fleet.common.document.DocumentEntity
import fleet.common.fs.Pattern
import fleet.common.fs.watchConfig
import fleet.common.run.impl.RunConfigDocumentEntity
import fleet.kernel.newShared
import fleet.kernel.plugins.ContributionScope

/**
 * Watches only .fleet/run.json files.
 */
fun ContributionScope.createRunConfigWatcher() {
  // Reuse the entity already bound to the config document, or create a shared one for it
  watchConfig(listOf(Pattern(".fleet", "run.json"))) { configDocument: DocumentEntity ->
    lookupOne(RunConfigDocumentEntity::document, configDocument)
      ?: newShared(RunConfigDocumentEntity::class) {
        // Setting the document lets the lookupOne above find this entity on later callbacks, so no
        // duplicate gets created.
        document = configDocument
      }
  }
}
