package fleet.workspace.run.impl

import fleet.api.Location
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.impl.RunConfigSnapshot
import fleet.common.util.getFileOrDirectory

private class MatchesProvidedSnapshot(private val snapshot: RunConfigSnapshot.TaskBased) : Function1<ProvidedRunConfigEntity, Boolean> {
    override fun invoke(it: ProvidedRunConfigEntity): Boolean {
        // The snapshot must also be a RunConfigSnapshot.Provided or these casts throw. A null file
        // address matches any location; otherwise an Unknown location never matches.
        return (it.presentation().title == snapshot.getRunTask().getTitle())
                && (it.getType() == snapshot.getRunTask().getType())
                && (it.getGroupEntity()?.getId() == (snapshot as RunConfigSnapshot.Provided).getGroupId())
                && ((snapshot as RunConfigSnapshot.Provided).getFileAddress() == null || (it.getLocation() != Location.Unknown && getFileOrDirectory(it.getLocation()) == (snapshot as RunConfigSnapshot.Provided).getFileAddress()))
                }
}
