package fleet.workspace.run.api.download

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.exists
import fleet.common.DownloadService
import fleet.common.fs.fsService
import fleet.common.fs.service
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.DownloadRunTask
import fleet.protocol.run.RunTask
import kotlinx.serialization.json.Json

suspend fun constructDownloadDependencies(projectRoot: FileAddress, depsData: Array<DownloadRunTask>): DownloadDependencies {
  val fsApi = fsService(projectRoot) ?: error("Cannot find FsService for $projectRoot ")
  val downloadApi = service<DownloadService>(projectRoot.hostId) ?: error("Cannot find DownloadService for $projectRoot ")
  val runs = mutableListOf<RunTask>()
  val deps: MutableList<String> = mutableListOf()
  // Every task adds an entry to deps, whether or not a download is scheduled.
  depsData.forEach {
    val (path: ProtocolPath, isDownloaded: Boolean) = downloadApi.fetchCacheInfo(it.uri)
    val parent: ProtocolPath = path.parent() ?: error("No parent for $path ")
    val downloadTaskNeeded = if (!it.unzip) {
      !isDownloaded
    }
    else {
      // For unzipped archives the cache flag is ignored, and the download is skipped only when a
      // dependency.version file sits beside the cached archive.
      !fsApi.exists(parent.child("dependency.version"))
    }
    if (downloadTaskNeeded) {
      runs.add(RunTask("Download ${it.name}", DownloadRunTask.TYPE, projectRoot, Json.encodeToJsonElement(DownloadRunTask.serializer(), it)))
    }
    // Unzipped dependencies are listed by the archive path without its last extension, so
    // cache/lib.zip becomes cache/lib.
    val actual: ProtocolPath = if (it.unzip) path.dropExt() else path
    deps.add(actual.joinToString())
  }

  return DownloadDependencies(runs, deps)
}

fun ContributionScope.createDownloadExtensions() {
  new(DownloadLauncher::class) {
    type = DownloadRunTask.TYPE
  }
}

private fun ProtocolPath.dropExt(): ProtocolPath = this.parent()!!.child(this.name.dropExt())

/**
 * A name with no dot comes back unchanged, and "lib.tar.gz" loses only ".gz".
 */
private fun String.dropExt() = this.substringBeforeLast(".")
