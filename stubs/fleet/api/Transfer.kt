// Part of the host stand-in: results of downloads and archive extraction, and build progress of a backend.
package fleet.api

sealed class Checksum {
  data object NotValidated : Checksum()
}

sealed class DownloadResult {
  /** [progress] is bytes done to bytes in all, null when the size is unknown. */
  data class Downloading(val progress: Pair<Long, Long>?) : DownloadResult()
  data class Done(val path: ProtocolPath) : DownloadResult()
  data class Failed(val failure: String) : DownloadResult()
}

enum class ExtractionMode { CleanTargetDirectoryIfExists }

sealed class ExtractResult {
  /** [progress] is entries done to entries in all. */
  data class Extracting(val progress: Pair<Long, Long>?) : ExtractResult()
  data object Done : ExtractResult()
  data class Failed(val failure: String) : ExtractResult()
}

data class BuildProgressId(val id: String)

data class BuildProgressDescriptor(val id: BuildProgressId, val configFileAddress: FileAddress, val title: String)

enum class BuildResult { Success, Failure }

/** An event of one build progress; ids grow from 1. */
sealed class BuildEvent {
  abstract val id: Long
}

data class StartBuildEvent(override val id: Long) : BuildEvent()

data class BuildOutputEvent(override val id: Long, val message: String) : BuildEvent()

data class FinishBuildEvent(override val id: Long, val result: BuildResult) : BuildEvent()
