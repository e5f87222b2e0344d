// Part of the host stand-in: ids, paths, locations, project roots and the OS of the host API.
package fleet.api

import fleet.util.UID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

@Serializable
data class HostId(val uid: UID)

/** A path on a host, '/'-separated; serialized as its string. */
@Serializable(with = ProtocolPathSerializer::class)
data class ProtocolPath(val path: String) {
  val name: String get() = path.trimEnd('/').substringAfterLast('/')

  fun parent(): ProtocolPath? {
    val trimmed = path.trimEnd('/')
    return if (trimmed.contains('/')) ProtocolPath(trimmed.substringBeforeLast('/').ifEmpty { "/" }) else null
  }

  fun child(name: String): ProtocolPath = ProtocolPath(path.trimEnd('/') + "/" + name)

  fun resolveChild(relative: String): ProtocolPath = child(relative.trim('/'))

  fun joinToString(): String = path

  override fun toString(): String = path
}

object ProtocolPathSerializer : KSerializer<ProtocolPath> {
  override val descriptor = PrimitiveSerialDescriptor("ProtocolPath", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: ProtocolPath) = encoder.encodeString(value.path)
  override fun deserialize(decoder: Decoder) = ProtocolPath(decoder.decodeString())
}

@Serializable
data class FileAddress(val hostId: HostId, val path: ProtocolPath)

val FileAddress.name: String get() = path.name

@Serializable
sealed class Location {
  @Serializable
  data object Unknown : Location()
}

@Serializable
data class Directory(val fileAddress: FileAddress) : Location()

@Serializable
data class ProjectRootId(val id: String)

enum class ProjectRootStatus { Ready, Ignored }

@get:JvmName("statusIsReadyForRequests")
val ProjectRootStatus.isReadyForRequests: Boolean get() = this == ProjectRootStatus.Ready

fun isReadyForRequests(status: ProjectRootStatus): Boolean = status.isReadyForRequests

data class Os(val name: String)

fun isWindows(os: Os): Boolean = os.name.startsWith("Windows")

val Os.isUnix: Boolean get() = !isWindows(this)

/** A connection: what comes in from the peer and what goes out to it. */
class Socket<T>(val incoming: ReceiveChannel<T>, val outgoing: SendChannel<T>)

/** The environment a process starts with. */
sealed class EnvironmentOpts {
  /** The host's environment with [additionalEnvironment] on top. */
  data class Merge(val additionalEnvironment: Map<String, String>) : EnvironmentOpts()
}

sealed class ExitStatus {
  data class ExitCode(val code: Int) : ExitStatus()
}

val ExitStatus.exitCode: Int get() = when (this) {
  is ExitStatus.ExitCode -> code
}
