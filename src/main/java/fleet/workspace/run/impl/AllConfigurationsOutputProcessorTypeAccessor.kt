package fleet.workspace.run.impl

import fleet.workspace.run.api.RunTaskOutputProcessor

// Reference to the output processor's task type, used when selecting the processors for ALL_RUN_CONFIGURATIONS
internal val allConfigurationsOutputProcessorTypeProperty = RunTaskOutputProcessor::type
