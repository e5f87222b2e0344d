// Part of the host stand-in: the file system API of a host, java.nio on the local disk.
package fleet.api

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

open class FsApi {
  val os: Os get() = Os(System.getProperty("os.name"))

  fun delete(path: ProtocolPath, recursive: Boolean) {
    val file = Path.of(path.path)
    if (recursive && Files.isDirectory(file)) {
      Files.walk(file).use { files -> files.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    }
    else Files.deleteIfExists(file)
  }

  fun setExecutable(path: ProtocolPath, executable: Boolean) {
    File(path.path).setExecutable(executable)
  }
}

fun FsApi.exists(path: ProtocolPath): Boolean = Files.exists(Path.of(path.path))

/** Writes [bytes] to [path], making its parent folders; throws when it can't. */
fun FsApi.createFileThrowing(path: ProtocolPath, bytes: ByteArray) {
  val file = Path.of(path.path)
  file.parent?.let(Files::createDirectories)
  Files.write(file, bytes)
}

fun FsApi.readFileAndUnwrap(path: ProtocolPath): ByteArray = Files.readAllBytes(Path.of(path.path))
