package fleet.workspace.run.impl

import fleet.workspace.run.api.RunTaskPreprocessor

// Reference to the preprocessor's task type, used when selecting preprocessors by type
internal val preprocessorTypeProperty = RunTaskPreprocessor::type
