package fleet.workspace.run.impl

import fleet.workspace.run.api.RunTaskLauncher

// Reference to the launcher's task type, used when selecting launchers by type
internal val launchTaskTypeProperty = RunTaskLauncher::type
