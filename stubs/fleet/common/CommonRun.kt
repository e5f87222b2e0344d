// Part of the host stand-in: the current workspace.
package fleet.common

import fleet.api.HostId
import fleet.common.topology.Host
import fleet.workspace.topology.workspaceHostId

class Workspace(val workspaceHostId: HostId)

/** The workspace, once its host (this machine) has started. */
fun currentWorkspace(): Workspace? = Host.lookup(workspaceHostId)?.let { Workspace(it.hostId) }

/** Where the workspace database keeps its entities. */
const val workspaceDbStorageKey = "workspace"
