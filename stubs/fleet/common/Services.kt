// Part of the host stand-in: the file system, download, archive, document and build progress services of a host.
package fleet.common

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import fleet.api.BuildEvent
import fleet.api.BuildProgressDescriptor
import fleet.api.BuildProgressId
import fleet.api.Checksum
import fleet.api.DownloadResult
import fleet.api.ExtractResult
import fleet.api.ExtractionMode
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.ProtocolPath
import fleet.api.createFileThrowing
import fleet.common.fs.fsService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.zip.ZipFile

/**
 * Stands in for a host's services with local code: a download goes to a cache folder named by a
 * name-based UUID of its URI and appears there only once its .part file is moved into place, zip
 * extraction reports each entry done, documents left in unsaved are written through their host's
 * file system on autoSaveAll, and a build progress subscriber reads the shared event list and
 * passes on only its own progress's events with ids above the last one it saw.
 */
class FsService : FsApi() {
  val fs: FsApi get() = this
}

/**
 * Downloads file: and http: URIs into a cache folder: the system property `run.download.cache`, else
 * `run-download-cache` under java.io.tmpdir. Each URI gets a folder of its own there.
 */
class DownloadService {
  data class CacheInfo(val path: ProtocolPath, val isDownloaded: Boolean)

  private fun cachePath(uri: String): Path {
    val cache = System.getProperty("run.download.cache") ?: Path.of(System.getProperty("java.io.tmpdir"), "run-download-cache").toString()
    val name = URI(uri).path.trimEnd('/').substringAfterLast('/').ifEmpty { "download" }
    return Path.of(cache, UUID.nameUUIDFromBytes(uri.toByteArray()).toString(), name)
  }

  fun fetchCacheInfo(uri: String): CacheInfo = cachePath(uri).let { CacheInfo(ProtocolPath(it.toString()), Files.exists(it)) }

  fun download(uri: String, checksum: Checksum): Flow<DownloadResult> = flow {
    val target = cachePath(uri)
    if (!Files.exists(target)) {
      val connection = URI(uri).toURL().openConnection()
      val total = connection.contentLengthLong.takeIf { it >= 0 }
      Files.createDirectories(target.parent)
      val part = target.resolveSibling("${target.fileName}.part")
      connection.getInputStream().use { input ->
        Files.newOutputStream(part).use { output ->
          val buffer = ByteArray(64 * 1024)
          var done = 0L
          while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            output.write(buffer, 0, n)
            done += n
            emit(DownloadResult.Downloading(total?.let { done to it }))
          }
        }
      }
      Files.move(part, target, StandardCopyOption.REPLACE_EXISTING)
    }
    emit(DownloadResult.Done(ProtocolPath(target.toString())))
  }.catch { e ->
    if (e !is IOException) throw e
    emit(DownloadResult.Failed(e.toString()))
  }.flowOn(Dispatchers.IO)
}

/** Extracts zip archives. */
class ArchiveService {
  fun extract(from: ProtocolPath, to: ProtocolPath, mode: ExtractionMode): Flow<ExtractResult> = flow {
    val target = Path.of(to.path)
    if (mode == ExtractionMode.CleanTargetDirectoryIfExists && Files.exists(target)) FsApi().delete(to, true)
    ZipFile(from.path).use { zip ->
      val entries = zip.entries().toList()
      entries.forEachIndexed { i, entry ->
        val file = target.resolve(entry.name)
        if (entry.isDirectory) Files.createDirectories(file)
        else {
          Files.createDirectories(file.parent)
          zip.getInputStream(entry).use { Files.copy(it, file, StandardCopyOption.REPLACE_EXISTING) }
        }
        emit(ExtractResult.Extracting((i + 1).toLong() to entries.size.toLong()))
      }
    }
    emit(ExtractResult.Done)
  }.catch { e ->
    if (e !is IOException) throw e
    emit(ExtractResult.Failed(e.toString()))
  }.flowOn(Dispatchers.IO)
}

/** Documents a caller left unsaved; saving writes them through their host's file system. */
class DocumentService {
  val unsaved = HashMap<FileAddress, ByteArray>()

  suspend fun autoSaveAll() {
    val documents = synchronized(unsaved) { unsaved.toMap().also { unsaved.clear() } }
    documents.forEach { (address, bytes) -> fsService(address)!!.createFileThrowing(address.path, bytes) }
  }

  companion object {
    private val workspace = DocumentService()

    fun workspaceDocumentService(): DocumentService = workspace
  }
}

/** The build progresses of a backend and their events, as a caller reports them. */
interface BuildProgressService : Entity {
  var progresses: MutableStateFlow<List<BuildProgressDescriptor>>
  var events: MutableStateFlow<List<Pair<BuildProgressId, BuildEvent>>>

  fun subscribeForProgresses(): Flow<List<BuildProgressDescriptor>> = progresses

  /** The events of progress [id] after [fromEventId], present and to come. */
  fun subscribe(id: BuildProgressId, fromEventId: Long): Flow<BuildEvent> = flow {
    var last = fromEventId
    events.collect { all ->
      for ((progressId, event) in all) {
        if (progressId == id && event.id > last) {
          last = event.id
          emit(event)
        }
      }
    }
  }
}

fun ChangeScope.BuildProgressService(): BuildProgressService = new(BuildProgressService::class) {
  progresses = MutableStateFlow(emptyList())
  events = MutableStateFlow(emptyList())
}
