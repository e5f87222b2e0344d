/*
 * Resolves a project root id to its shared project root entity by looking up idAttr; a null id
 * yields null without any lookup.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.entity
import fleet.api.ProjectRootId
import fleet.common.fs.SharedProjectRootEntity

internal object ProjectRootEntityLookup : (ProjectRootId?) -> SharedProjectRootEntity? {
  override fun invoke(projectRootId: ProjectRootId?): SharedProjectRootEntity? {
    return projectRootId?.let { entity(SharedProjectRootEntity.idAttr, it) }
  }
}
