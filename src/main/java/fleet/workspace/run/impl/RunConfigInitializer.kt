/*
 * Fills a new provided run configuration from one task descriptor and links it to the project root
 * and to its group.
 */
package fleet.workspace.run.impl

import fleet.api.Directory
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.impl.ProvidedRunConfigGroupEntity
import fleet.protocol.run.TaskDescriptor

internal class RunConfigInitializer(
  private val task: TaskDescriptor,
  private val rootEntity: SharedProjectRootEntity,
  private val group: ProvidedRunConfigGroupEntity,
) : (ProvidedRunConfigEntity) -> Unit {
  override fun invoke(newShared: ProvidedRunConfigEntity) {
    newShared.name = task.name
    newShared.type = task.type
    newShared.sharedProjectRootEntity = rootEntity
    // The location is always the root's own directory, not a path taken from the task.
    newShared.location = Directory(rootEntity.fileAddress)
    newShared.groupEntity = group
    // The same group is both the configuration's group and its owner.
    newShared.owner = group
  }
}
