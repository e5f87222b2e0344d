package fleet.workspace.run.impl

import fleet.workspace.run.api.RunTaskPreprocessor

// Reference to the preprocessor's task type, used when selecting the preprocessors for ALL_RUN_CONFIGURATIONS
internal val allConfigurationsPreprocessorTypeProperty = RunTaskPreprocessor::type
