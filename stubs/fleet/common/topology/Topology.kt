// Part of the host stand-in: the hosts of the workspace (here one, this machine) and their services.
package fleet.common.topology

import com.jetbrains.rhizomedb.lookupOne
import fleet.api.HostId
import fleet.api.Os
import fleet.api.exec.ExecApi
import fleet.common.FsService
import fleet.kernel.SharedEntity
import fleet.kernel.rete.Query
import fleet.rpc.RemoteApiDescriptor
import fleet.workspace.topology.WorkspaceServices

interface Host : SharedEntity {
  var hostId: HostId
  var os: Os
  var fs: FsService
  var exec: ExecApi
  /** The other services of the host, found by their class. */
  var services: List<Any>

  companion object {
    fun lookup(hostId: HostId): Host? = lookupOne(Host::hostId, hostId)

    fun query(hostId: HostId): Query<Host> = Query { listOfNotNull(lookup(hostId)) }
  }
}

/** Who provides a service, e.g. a build tool's backend. */
data class ServiceProvider(val route: String, val presentableName: String)

interface ServiceEntity : SharedEntity {
  var provider: ServiceProvider
}

/** A service registered by its API descriptor. */
interface ApiServiceEntity : ServiceEntity {
  var descriptor: RemoteApiDescriptor<*>
  var impl: Any
}

fun Host.service(descriptor: RemoteApiDescriptor<*>): ServiceEntity? = lookupOne(ApiServiceEntity::descriptor, descriptor)

val ServiceEntity.api: Any get() = (this as ApiServiceEntity).impl

fun <T : Any> WorkspaceServices.register(descriptor: RemoteApiDescriptor<T>, impl: T) {
  scope.new(ApiServiceEntity::class) {
    this.descriptor = descriptor
    this.impl = impl
  }
}
