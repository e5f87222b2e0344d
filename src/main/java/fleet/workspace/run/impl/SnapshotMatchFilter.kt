/*
 * A config matches the snapshot only when its name equals the snapshot task title and its type
 * equals the task type.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.impl.RunConfigSnapshot

internal class SnapshotMatchFilter(private val snapshot: RunConfigSnapshot) : (DocumentBasedRunConfigEntity) -> Boolean {
  override fun invoke(configEntity: DocumentBasedRunConfigEntity): Boolean {
    return configEntity.name == snapshot.runTask.title && configEntity.type == snapshot.runTask.type
  }
}
