/*
 * Copies a process's stdout and stderr into a StandardOutputEntity, decoding each chunk's bytes to
 * text. Invoking it launches one coroutine per stream in the given scope.
 */
package fleet.workspace.run.impl

import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.StandardOutputEntity
import fleet.workspace.run.api.appendStderr
import fleet.workspace.run.api.appendStdout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch

class PublishOutputLambda(private val output: RunOutput, private val standardOutputEntity: StandardOutputEntity) {
  suspend operator fun invoke(scope: CoroutineScope): Job {
    scope.launch {
      output.execApiProcess.stdout.consumeAsFlow().collect {
        standardOutputEntity.appendStdout(it.bytes.decodeToString())
      }
    }
    // Only the stderr job is returned, so cancelling or joining it leaves the stdout coroutine to
    // the scope.
    return scope.launch {
      output.execApiProcess.stderr.consumeAsFlow().collect {
        standardOutputEntity.appendStderr(it.bytes.decodeToString())
      }
    }
  }
}
