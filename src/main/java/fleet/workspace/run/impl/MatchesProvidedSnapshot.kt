package fleet.workspace.run.impl

import fleet.api.Location
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.impl.RunConfigSnapshot
import fleet.common.util.getFileOrDirectory

private class MatchesProvidedSnapshot(private val snapshot: RunConfigSnapshot.TaskBased) : Function1<ProvidedRunConfigEntity, Boolean> {
    override fun invoke(it: ProvidedRunConfigEntity): Boolean {
        // The snapshot must also be a RunConfigSnapshot.Provided or this cast throws. A null file
        // address matches any location; otherwise an Unknown location never matches.
        return (it.presentation().title == snapshot.runTask.title)
                && (it.type == snapshot.runTask.type)
                && (it.groupEntity?.id == (snapshot as RunConfigSnapshot.Provided).groupId)
                && (snapshot.fileAddress == null || (it.location != Location.Unknown && getFileOrDirectory(it.location) == snapshot.fileAddress))
                }
}
