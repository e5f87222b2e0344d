package fleet.workspace.run.impl

import fleet.api.readFileAndUnwrap
import fleet.common.topology.Host
import fleet.kernel.rete.first
import fleet.protocol.run.RunTask
import fleet.util.async.catching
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
