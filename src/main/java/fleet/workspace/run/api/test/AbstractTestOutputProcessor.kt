package fleet.workspace.run.api.test

import fleet.common.run.api.test.TestNodeType
import fleet.kernel.change
import fleet.kernel.shared
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.OutputProcessingResult
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskOutputProcessor

interface AbstractTestOutputProcessor : RunTaskOutputProcessor {
  var shouldProcess: suspend RunTask.() -> Boolean

  /**
   * A task this processor takes gets a test tree produced by its run node, for the test framework to
   * fill. The output passes unchanged.
   */
  override suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult {
    if (runTask.shouldProcess()) {
      change {
        shared {
          createTestTree(TestNodeType.TEST_SUITE, previousOutput.runNodeEntity, runTask)
        }
      }
    }
    return OutputProcessingResult(previousOutput)
  }
}
