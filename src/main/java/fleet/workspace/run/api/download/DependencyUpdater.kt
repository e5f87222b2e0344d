/*
 * Captures everything one dependency update needs and, when invoked as a suspend block, hands all
 * of it to DownloadLauncher.updateDependency.
 */
package fleet.workspace.run.api.download

import fleet.api.FileAddress
import fleet.protocol.run.DownloadRunTask
import fleet.rpc.core.Blob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

class DependencyUpdater(private val launcher: DownloadLauncher,
                        private val task: DownloadRunTask,
                        private val workingDir: FileAddress,
                        private val progressChannel: Channel<Float>,
                        private val output: Channel<Blob>) : suspend CoroutineScope.() -> Unit {
  /**
   * The receiver scope goes unused, and both channels reach the launcher as they are, so whatever
   * reads them sees only what the launcher sends.
   */
  override suspend operator fun invoke(scope: CoroutineScope): Unit {
    launcher.updateDependency(task, workingDir, progressChannel, output)
  }
}
