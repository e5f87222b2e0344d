/*
 * Runs one dependency download for a run node and records how it ended on that node's entity.
 * downloadDependency starts a progress reporter, decodes the task, then calls the launcher's
 * download inside a condition taken from the entity. Afterwards it writes a success, cancelled or
 * failed entity. On failure it sends a readable message to stderr first, and the local use helper
 * then closes both output channels.
 */
package fleet.workspace.run.api.download

import fleet.api.FileAddress
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.output.getProgressOutputEntity
import fleet.kernel.Kernel
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.tryWithCondition
import fleet.protocol.run.DownloadRunTask
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.rpc.core.RpcException
import fleet.rpc.core.message

import java.net.ConnectException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

suspend fun downloadDependency(
    launcher: DownloadLauncher,
    downloadRunEntity: RunNodeEntity,
    runTask: RunTask,
    progressChannel: Channel<Float>,
    stderr: Channel<Blob>,
    output: Channel<Blob>,
    pluginScope: PluginScope,
    workingDir: FileAddress
) {
    coroutineScope {
        // The reporter is a child of this coroutineScope, so the function only returns once it
        // ends; the !! throws if the entity has no progress output entity.
        launch(block = reportProgress(
            progressOutputEntity = downloadRunEntity.getProgressOutputEntity()!!,
            interruptibleEntity = downloadRunEntity,
            progressChannel = progressChannel,
        ))

        // Keys in runTask.task that DownloadRunTask does not declare are ignored rather than
        // failing the decode.
        val downloadRunTask = jsonIgnoreUnknownKeys
            .value
            .decodeFromJsonElement(DownloadRunTask.serializer(), runTask.task)

        // Both channels stay open while a failure is reported and are closed afterwards.
        stderr.use {
            output.use {
                try {
                    tryWithCondition(downloadRunEntity.downloadCondition()) {
                        launcher.downloadAction(
                            downloadTask = downloadRunTask,
                            allDependenciesDir = workingDir,
                            progressChannel = progressChannel,
                            output = output,
                        )
                    }
                    // Success is recorded only when downloadAction returns without throwing.
                    change {
                        downloadRunEntity.successEntity()(this)
                    }
                }
                catch (ce: CancellationException) {
                    // The cancelled state goes through pluginScope rather than change here, and
                    // the exception is rethrown so cancellation still reaches coroutineScope.
                    pluginScope.changeAsync {
                        downloadRunEntity.cancelledEntity()(this)
                    }
                    throw ce
                }
                catch (e: Throwable) {
                    val cause = if (e is RpcException) {
                        // Drops the first 8 characters and the last one of the failure text, so a
                        // 20-character message becomes 11 characters.
                        e.failure.message().drop(8).dropLast(1)
                    }
                    else if (e is ConnectException) {
                        // A ConnectException with a null message falls back to this fixed hint.
                        e.message ?: "Required address not found. Please check your internet connection"
                    }
                    else {
                        e.message
                    }

                    // trimMargin strips everything up to each bar, so the text starts with an
                    // empty line before the two message lines.
                    val errorMessage = """
                  |
                  |Download of dependency '${downloadRunTask.name}' failed.
                  |Caused by: $cause
                """.trimMargin()

                    val errorBlob = with(DownloadLauncher) { errorMessage.toBlob() }

                    stderr.send(errorBlob)

                    // Connection failures are logged as warnings and all other failures as errors.
                    when (e) {
                        is ConnectException -> Kernel.logger.warn(e) {
                            "Error during download"
                        }
                        else -> Kernel.logger.error(e) {
                            "Error during download"
                        }
                    }

                    // The exception is not rethrown, so a failed download still lets the function
                    // return normally.
                    pluginScope.changeAsync {
                        downloadRunEntity.failedEntity()(this)
                    }
                }
            }
        }
    }
}

/**
 * Closes the channel once [block] ends, whether it returns or throws.
 */
private inline fun <T : SendChannel<Blob>> T.use(block: (T) -> Unit) {
    // close sits in finally, so the channel is closed on normal return, on failure and on a
    // rethrown cancellation.
    try {
        block(this)
    }
    finally {
        close()
    }
}
