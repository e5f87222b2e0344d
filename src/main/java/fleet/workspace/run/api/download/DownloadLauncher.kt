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
import fleet.kernel.plugins.findPluginScope
import fleet.protocol.run.DownloadRunTask
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.impl.RunWorkspacePlugin
import kotlin.properties.Delegates
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel

interface DownloadLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    val workingDir = runTask.workingDir
    val output = Channel<Blob>(Channel.UNLIMITED)
    val stderr = Channel<Blob>(Channel.UNLIMITED)
    val downloadRunEntity = change {
      RunNodeEntity(runTask.title).also { node ->
        newShared(ProgressOutputEntity::class) {
          it[ProgressOutputEntity.RunNodeAttr] = node
        }
      }
    }
    val progressChannel = Channel<Float?>()
    val pluginScope = findPluginScope(RunWorkspacePlugin)
    pluginScope.saga(downloadRunEntity) {
      // Forwards download/extraction progress to the node's progress output
      pluginScope.launch {
        for (progress in progressChannel) {
          change {
            ProgressOutputEntity.forNode(downloadRunEntity)?.let { it[ProgressOutputEntity.ProgressAttr] = progress }
          }
        }
      }
      try {
        (runTask as DownloadRunTask).updateDependency(workingDir, progressChannel, output)
      }
      catch (e: Throwable) {
        stderr.send((e.message ?: e.toString()).toBlob())
        throw e
      }
      finally {
        progressChannel.close()
        output.close()
        stderr.close()
      }
    }
    return RunOutput(downloadRunEntity, ExecApiProcess(output, stderr))
  }

  private suspend fun DownloadRunTask.updateDependency(projectRoot: FileAddress, progressChannel: SendChannel<Float?>, messageChannel: SendChannel<Blob>) = coroutineScope {
    val fsApi: FsService = fsService(projectRoot) ?: throw IllegalArgumentException("Cannot find FsService for $projectRoot")
    val downloadApi = service<DownloadService>(projectRoot.hostId) ?: throw IllegalArgumentException("Cannot find DownloadService for $projectRoot")

    messageChannel.send("Download ${name.replace("-", " ")} ".toBlob())

    var path: ProtocolPath by Delegates.notNull()
    var inited = false
    downloadApi.download(uri, Checksum.NotValidated).collect { progress ->
      progress.path?.let { path = it }
      progress.fraction?.let {
        // The first progress update ends the "Download ..." line
        if (!inited) {
          inited = true
          messageChannel.send("\n".toBlob())
        }
        progressChannel.send(it)
      }
    }
    progressChannel.trySend(-1f)
    if (!inited) { messageChannel.trySend("\n".toBlob()) }

    val parent = path.parent() ?: throw IllegalArgumentException("No parent for $path")
    val versionPath = parent.child("dependency.version")
    val actualPath = if (unzip) {
      messageChannel.send("Unpacking...\n".toBlob())

      val unzipService = service<ArchiveService>(projectRoot.hostId) ?: throw IllegalArgumentException("Cannot find ArchiveService for $projectRoot")
      val pathWithoutExt = path.dropExt()
      if (fsApi.exists(pathWithoutExt)) {
        fsApi.delete(pathWithoutExt, true)
      }

      unzipService.extract(path, pathWithoutExt, ExtractionMode.CleanTargetDirectoryIfExists).collect { progress ->
        progressChannel.send(progress)
      }
      progressChannel.trySend(-1f)

      fsApi.delete(path, false)
      pathWithoutExt
    }
    else {
      path
    }
    if (!isWindows(fsApi.os)) {
      executablePaths.forEach {
        val executablePath = actualPath.resolveChild(it)
        fsApi.setExecutable(executablePath, true)
      }
    }
    fsApi.createFileThrowing(versionPath, version.toByteArray())
    progressChannel.send(null)
  }

  companion object {
    fun String.toBlob(): Blob = Blob(this.toByteArray())
  }
}
