/*
 * Reads and writes the non-null group name string of a run config group entity.
 */
package fleet.workspace.run.impl

import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity

internal object GroupNameAccessor {
  fun get(entity: DocumentBasedRunConfigGroupEntity): String = entity.groupName

  fun set(entity: DocumentBasedRunConfigGroupEntity, value: String) {
    entity.groupName = value
  }
}
