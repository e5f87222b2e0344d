// Part of the host stand-in: project roots, the file system service of an address and config file watching.
package fleet.common.fs

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.api.ProtocolPath
import fleet.common.FsService
import fleet.common.document.DocumentEntity
import fleet.common.topology.Host
import fleet.common.topology.ServiceEntity
import fleet.kernel.SharedEntity
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.filter

interface SharedProjectRootEntity : SharedEntity {
  var id: ProjectRootId
  var fileAddress: FileAddress

  companion object {
    val idAttr = Attribute<ProjectRootId>("id")
  }
}

/** The state of a project root as the service that handles it sees it. */
interface SharedProjectRootStatusEntity : SharedEntity {
  var root: SharedProjectRootEntity
  var status: ProjectRootStatus
  var projectRootService: ServiceEntity
}

fun fsService(fileAddress: FileAddress): FsService? = Host.lookup(fileAddress.hostId)?.fs

inline fun <reified T : Any> service(hostId: HostId): T? = Host.lookup(hostId)?.services?.filterIsInstance<T>()?.firstOrNull()

/** A file [fileName] in a folder named [directory]. */
data class Pattern(val directory: String, val fileName: String) {
  fun matches(path: ProtocolPath): Boolean = path.name == fileName && path.parent()?.name == directory
}

/** Calls [f] in a change for each document, present and to come, whose file one of [patterns] matches. */
fun ContributionScope.watchConfig(patterns: List<Pattern>, f: ChangeScope.(DocumentEntity) -> Unit) {
  worker {
    filter(each(DocumentEntity::class)) { document -> patterns.any { it.matches(document.fileAddress.path) } }.collect { document ->
      change { f(document) }
    }
  }
}
