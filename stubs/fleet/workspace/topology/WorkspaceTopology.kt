// Part of the host stand-in: the workspace host (this machine) and the services plug-ins register on it.
package fleet.workspace.topology

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.Os
import fleet.api.HostId
import fleet.api.exec.ExecApi
import fleet.common.ArchiveService
import fleet.common.DownloadService
import fleet.common.FsService
import fleet.common.topology.ApiServiceEntity
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.AlacrittyApi
import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID

/** The id of the workspace host that [startWorkspaceHost] makes. */
val workspaceHostId = HostId(UID("local"))

/** Makes this machine the workspace host: its file system, processes, downloads, archives and terminal emulator. */
suspend fun startWorkspaceHost(): Host = change {
  val exec = ExecApi()
  new(ApiServiceEntity::class) {
    descriptor = AlacrittyApi
    impl = AlacrittyApi(exec)
  }
  new(Host::class) {
    hostId = workspaceHostId
    os = Os(System.getProperty("os.name"))
    fs = FsService()
    this.exec = exec
    services = listOf(DownloadService(), ArchiveService())
  }
}

class WorkspaceServices(val scope: ChangeScope, val group: String)

/** Registers the services of [group] that [f] gives. */
fun ContributionScope.workspaceServices(group: String, f: WorkspaceServices.() -> Unit) {
  WorkspaceServices(this, group).f()
}

/** The service registered by [descriptor], as a caller of the workspace reaches it. */
@Suppress("UNCHECKED_CAST")
fun <T : Any> workspaceService(descriptor: RemoteApiDescriptor<T>): T? = lookupOne(ApiServiceEntity::descriptor, descriptor)?.impl as T?
