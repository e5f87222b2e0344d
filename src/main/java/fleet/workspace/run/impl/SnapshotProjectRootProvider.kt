/*
 * Returns the project root id of a task-based snapshot; any other snapshot kind fails the cast
 * with ClassCastException.
 */
package fleet.workspace.run.impl

import fleet.api.ProjectRootId
import fleet.common.run.impl.RunConfigSnapshot

internal class SnapshotProjectRootProvider(private val snapshot: RunConfigSnapshot) : () -> ProjectRootId? {
  override fun invoke(): ProjectRootId? {
    return (snapshot as RunConfigSnapshot.TaskBased).projectRootId
  }
}
