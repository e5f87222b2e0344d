package fleet.workspace.run.impl

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.readFileAndUnwrap
import fleet.common.settings.EnvironmentFileSetting
import fleet.common.settings.querySettingKeyOnHost
import fleet.common.topology.Host
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.first
import fleet.protocol.run.RunTask
import fleet.util.async.catching
import fleet.workspace.run.api.ALL_RUN_CONFIGURATIONS
import fleet.workspace.run.api.RunTaskPreprocessor

/** [RunTaskPreprocessor] extracting environment settings from the [RunTask.envFile] setting. */
interface EnvFilePreprocessor : RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunTask {
    // An explicit envFile wins over the setting. With neither, the task is returned unchanged.
    val envFileRef = runTask.envFile ?: environmentFileSetting(runTask) ?: return runTask
    val host = Host.query(envFileRef.hostId).first()
    val fs = host.fs.fs
    val envFromFile = catching {
      parseEnvFile(fs.readFileAndUnwrap(envFileRef.path).decodeToString())
    }.getOrElse { cause ->
      if (logger.isWarnEnabled) logger.warn(cause, "Failed to read env file $envFileRef")
      // A file that can't be read or parsed only logs a warning.
      emptyMap()
    }
    // Task variables win, so FOO=1 in the file and FOO=2 on the task gives 2.
    return runTask.copy(environment = envFromFile + runTask.environment)
  }
}

/** Registers the [EnvFilePreprocessor] for every task type. */
fun ContributionScope.envFilePreprocessor() {
  new(EnvFilePreprocessor::class) {
    type = ALL_RUN_CONFIGURATIONS
  }
}

// Each KEY=VALUE line gives one variable; the value is everything after the first '='.
internal fun parseEnvFile(text: String): Map<String, String> =
  text.lines().filter { it.contains('=') }.associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }

// The environment file the setting names on the task's host, if one is set.
internal fun environmentFileSetting(runTask: RunTask): FileAddress? =
  querySettingKeyOnHost(runTask.workingDir.hostId, EnvironmentFileSetting)?.let { FileAddress(runTask.workingDir.hostId, ProtocolPath(it)) }
