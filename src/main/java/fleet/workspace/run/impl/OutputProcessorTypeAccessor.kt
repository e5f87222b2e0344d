package fleet.workspace.run.impl

import fleet.workspace.run.api.RunTaskOutputProcessor

// Reference to the output processor's task type, used when selecting processors by type
internal val outputProcessorTypeProperty = RunTaskOutputProcessor::type
