/*
 * get yields null for a config without a group; set takes only a non-null group, so the reference
 * cannot be cleared through this object.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.impl.DocumentBasedRunConfigGroupEntity

/**
 * Plain get and set of groupEntity.
 */
internal object GroupEntityAccessor {
  fun get(entity: DocumentBasedRunConfigEntity): DocumentBasedRunConfigGroupEntity? = entity.groupEntity

  fun set(entity: DocumentBasedRunConfigEntity, value: DocumentBasedRunConfigGroupEntity) {
    entity.groupEntity = value
  }
}
