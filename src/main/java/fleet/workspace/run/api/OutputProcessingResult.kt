package fleet.workspace.run.api

import kotlinx.coroutines.Job

/**
 * What a [RunTaskOutputProcessor] hands on: the output the next processor gets and, when the
 * processor keeps working on it, the job to wait for before completion processors run.
 */
class OutputProcessingResult(val newOutput: RunOutput, val completionJob: Job? = null)
