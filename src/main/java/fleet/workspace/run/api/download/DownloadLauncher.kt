/*
 * Fetches a dependency through the host's download service, optionally unpacks it, marks listed
 * files executable and writes a dependency.version marker beside it. launch creates a run node
 * with a progress output, starts a saga under the run-workspace plugin scope and returns at once
 * with the output and stderr channels wrapped as a process. updateDependency sends download and
 * extraction progress to a progress channel and text to a message channel.
 * constructDownloadDependencies checks the cache up front, schedules a download task only where
 * one is needed and lists each dependency's final path.
 */
package fleet.workspace.run.api.download

import fleet.api.Checksum
import fleet.api.ExtractionMode
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.createFileThrowing
import fleet.api.exists
import fleet.api.isWindows
import fleet.api.exec.ExecApiProcess
import fleet.common.ArchiveService
import fleet.common.DownloadService
import fleet.common.FsService
import fleet.common.fs.fsService
import fleet.common.fs.service
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.output.ProgressOutputEntity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.saga
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.findPluginScope
import fleet.protocol.run.DownloadRunTask
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.impl.RunWorkspacePlugin
import kotlin.jvm.internal.Ref
import kotlin.properties.Delegates
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.json.Json

interface DownloadLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    val workingDir = runTask.workingDir
    // Unlimited capacity means sends to output and stderr never suspend, even before anything
    // reads the returned process.
    val output = Channel<Blob>(Channel.UNLIMITED)
    val stderr = Channel<Blob>(Channel.UNLIMITED)
    val downloadRunEntity = change {
      RunNodeEntity(runTask.title).also { node ->
        newShared(ProgressOutputEntity::class, SetProgressOutput(node))
      }
    }
    // Default capacity is rendezvous, so each send waits until a receiver takes the value.
    val progressChannel = Channel<Float>()
    val pluginScope = findPluginScope(RunWorkspacePlugin)
    pluginScope.saga(downloadRunEntity) {
      downloadDependency(this@DownloadLauncher, downloadRunEntity, runTask, progressChannel, stderr, output, pluginScope, workingDir)
    }
    // Returns while the saga may still be running, so callers see output as it streams in.
    return RunOutput(downloadRunEntity, ExecApiProcess(output, stderr))
  }

  /**
   * The DependencyUpdater is the context passed to coroutineScope, so the scope ends only after
   * the work it starts has finished.
   */
  suspend fun downloadAction(downloadTask: DownloadRunTask, allDependenciesDir: FileAddress, progressChannel: Channel<Float>, output: Channel<Blob>) =
    coroutineScope(DependencyUpdater(this, downloadTask, allDependenciesDir, progressChannel, output))

  suspend fun updateDependency(task: DownloadRunTask, projectRoot: FileAddress, progressChannel: SendChannel<Float>, messageChannel: SendChannel<Blob>) = task.run {
    val fsApi: FsService = fsService(projectRoot) ?: throw IllegalArgumentException("Cannot find FsService for $projectRoot")
    val downloadApi = service<DownloadService>(projectRoot.hostId) ?: throw IllegalArgumentException("Cannot find DownloadService for $projectRoot")

    messageChannel.send("Download ${name.replace("-", " ")} ".toBlob())

    // The collector sets the path through this delegate, and reading path before it is set throws
    // IllegalStateException.
    val pathDelegate = Delegates.notNull<ProtocolPath>()
    val path: ProtocolPath by pathDelegate
    val inited = Ref.BooleanRef()
    downloadApi.download(uri, Checksum.NotValidated).collect(DownloadProgressCollector(progressChannel, pathDelegate, inited, messageChannel))
    progressChannel.trySend(-1f)
    // When the collector never set the flag, a newline closes the "Download ..." message line.
    if (!inited.element) { messageChannel.trySend("\n".toBlob()) }

    val parent = path.parent() ?: throw IllegalArgumentException("No parent for $path")
    // Written last, so the marker exists only if every earlier step succeeded, and
    // constructDownloadDependencies treats it as proof of a finished unzip.
    val versionPath = parent.child("dependency.version")
    val actualPath = if (unzip) {
      messageChannel.send("Unpacking...\n".toBlob())

      val unzipService = service<ArchiveService>(projectRoot.hostId) ?: throw IllegalArgumentException("Cannot find ArchiveService for $projectRoot")
      val pathWithoutExt = path.dropExt()
      // Removes any earlier extraction recursively before extracting again.
      if (fsApi.exists(pathWithoutExt)) {
        fsApi.delete(pathWithoutExt, true)
      }

      unzipService.extract(path, pathWithoutExt, ExtractionMode.CleanTargetDirectoryIfExists).collect(ExtractProgressCollector(progressChannel))
      progressChannel.trySend(-1f)

      // Deletes only the archive, non-recursively, leaving the extracted directory as the result.
      fsApi.delete(path, false)
      pathWithoutExt
    }
    else {
      path
    }
    // Executable paths resolve under the extracted directory when unzipping, otherwise under the
    // downloaded file itself.
    if (!isWindows(fsApi.os)) {
      executablePaths.forEach {
        val executablePath = actualPath.resolveChild(it)
        fsApi.setExecutable(executablePath, true)
      }
    }
    fsApi.createFileThrowing(versionPath, version.toByteArray())
  }

  companion object {
    /**
     * Encodes with Kotlin's default UTF-8 charset.
     */
    fun String.toBlob(): Blob = Blob(this.toByteArray())
  }
}

/**
 * Only checks the cache and builds the tasks, without downloading anything, and any missing
 * service or parent fails with IllegalStateException.
 */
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
      // The task type routes it to the launcher registered by createDownloadExtensions, and the
      // whole DownloadRunTask travels as JSON.
      runs.add(RunTask("Download ${it.name}", DownloadRunTask.TYPE, projectRoot, Json.encodeToJsonElement(DownloadRunTask.serializer(), it)))
    }
    // Unzipped dependencies are listed by the archive path without its last extension, so
    // cache/lib.zip becomes cache/lib.
    val actual: ProtocolPath = if (it.unzip) path.dropExt() else path
    deps.add(actual.joinToString())
  }

  return DownloadDependencies(runs, deps)
}

/**
 * runs holds only the needed downloads, while deps has one path per input task, in input order.
 */
class DownloadDependencies(val runs: List<RunTask>, val deps: List<String>)

fun ContributionScope.createDownloadExtensions() {
  new(DownloadLauncher::class) {
    type = DownloadRunTask.TYPE
  }
}

/**
 * The !! throws NullPointerException for a path with no parent.
 */
private fun ProtocolPath.dropExt(): ProtocolPath = this.parent()!!.child(this.name.dropExt())

/**
 * A name with no dot comes back unchanged, and "lib.tar.gz" loses only ".gz".
 */
private fun String.dropExt() = this.substringBeforeLast(".")
