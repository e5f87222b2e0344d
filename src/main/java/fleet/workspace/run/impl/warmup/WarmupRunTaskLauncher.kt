package fleet.workspace.run.impl.warmup

import fleet.common.warmup.WarmupTaskLauncher

/**
 * The host's warm-up launcher as this plug-in contributes it; it adds no members of its own.
 */
interface WarmupRunTaskLauncher : WarmupTaskLauncher
