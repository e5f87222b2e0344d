/*
 * Registers the run subsystem's contributions with the plugin kernel when the plugin loads. `load`
 * first calls the warmup extensions. It then exposes three remote APIs under the "run" workspace
 * service, each paired with its generated descriptor. Next come the test-tree, test-node and
 * recent-run-config entity types, the output attachers and publishers, and a set of background
 * workers and extensions. Several implementations receive `pluginScope`, which ties them to the
 * plugin's scope.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.AttachApi
import fleet.common.run.api.AttachApiRemoteApiDescriptorImpl
import fleet.common.run.impl.RecentRunConfigEntity
import fleet.common.run.impl.ssh.SshAgentApi
import fleet.common.run.impl.ssh.SshAgentApiRemoteApiDescriptorImpl
import fleet.common.run.impl.test.TestNodeEntityType
import fleet.common.run.impl.test.TestTreeEntityType
import fleet.common.topology.register
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.plugins.smartMode.workspace.restartBackendInterceptor
import fleet.protocol.run.RunAnythingApi
import fleet.protocol.run.RunAnythingApiRemoteApiDescriptorImpl
import fleet.workspace.run.api.AlacrittyOutputAttacher
import fleet.workspace.run.api.PtyOutputAttacher
import fleet.workspace.run.api.StandardOutputAttacher
import fleet.workspace.run.api.WorkspaceRunAnythingService
import fleet.workspace.run.api.download.createDownloadExtensions
import fleet.workspace.run.api.test.createTestNodeOutputWorker
import fleet.workspace.run.impl.alacritty.createAlacrittyLauncher
import fleet.workspace.run.impl.build.backendBuildProgressUpdating
import fleet.workspace.run.impl.processInfo.createProcessInfoProcessors
import fleet.workspace.run.impl.ssh.SshAgentApiImpl
import fleet.workspace.run.impl.ssh.createRemoteUnixSocketWorker
import fleet.workspace.run.impl.terminal.startAlacrittyWorker
import fleet.workspace.run.impl.terminal.startTerminalWorker
import fleet.workspace.run.impl.test.createTestTreeProcessors
import fleet.workspace.run.impl.test.rerunTreeMerger
import fleet.workspace.run.impl.warmup.warmupExtensions
import fleet.workspace.topology.workspaceServices

class RunWorkspacePlugin : Plugin<Unit> {

  /**
   * The companion object is the plugin's key, so the `key` getter returns the same singleton for
   * every instance of this class.
   */
  companion object : Plugin.Key<Unit>
  override val key: Plugin.Key<Unit>
    get() = Companion

  /**
   * Every contribution goes through the receiver `ContributionScope`, while `pluginScope` is
   * passed only to the implementations and workers that take it.
   */
  override fun ContributionScope.load(pluginScope: PluginScope) {
    warmupExtensions()

    workspaceServices("run") {
      // Each generated descriptor is nullable. When one is null, `error` throws
      // `IllegalStateException` and aborts `load`, and the message blames a disabled RPC plugin.
      register(
        AttachApiRemoteApiDescriptorImpl ?: error("Couldn't get remoteApiDescriptor for ${AttachApi::class}, enable RPC plugin"),
        AttachApiImpl(pluginScope)
      )

      register(
        SshAgentApiRemoteApiDescriptorImpl ?: error("Couldn't get remoteApiDescriptor for ${SshAgentApi::class}, enable RPC plugin"),
        SshAgentApiImpl(pluginScope)
      )

      register(
        RunAnythingApiRemoteApiDescriptorImpl ?: error("Couldn't get remoteApiDescriptor for ${RunAnythingApi::class}, enable RPC plugin"),
        WorkspaceRunAnythingService()
      )
    }

    register(TestTreeEntityType)
    register(TestNodeEntityType)

    register(RecentRunConfigEntity)

    outputAttacher(StandardOutputAttacher)
    outputAttacher(PtyOutputAttacher(pluginScope))
    outputPublisher(PtyOutputPublisher(pluginScope))
    // The Alacritty attacher and publisher are registered with an extra argument of 3. The
    // standard and PTY ones use the one-argument form.
    outputAttacher(AlacrittyOutputAttacher(pluginScope), 3)
    outputPublisher(AlacrittyOutputPublisher, 3)

    // Some workers are lambdas that call their function, capturing `pluginScope` where needed.
    // Others are passed as function references.
    worker {
      backendBuildProgressUpdating(pluginScope)
    }

    worker {
      startTerminalWorker()
    }
    worker(::startAlacrittyWorker)
    createRunConfigWatcher()
    worker(::startProvidedRunConfigPresentationWorker)
    worker(::fetchExternalRunTasks)
    worker(::collectExecutionTasks)
    worker(::showNotificationOnExecutionProblem)
    worker {
      runner(pluginScope)
    }
    worker {
      rerunTreeMerger(pluginScope)
    }
    createTestNodeOutputWorker()
    createCommandLineLauncher()
    createAlacrittyLauncher()
    createDownloadExtensions()
    createRemoteUnixSocketWorker(pluginScope)
    createProcessInfoProcessors()
    createTestTreeProcessors()
    recentRunConfigsEntryPoint()
    // `StopBackendRunInterceptor` is handed to the smart-mode `restartBackendInterceptor` hook.
    restartBackendInterceptor(StopBackendRunInterceptor())
    envFilePreprocessor()
  }
}
