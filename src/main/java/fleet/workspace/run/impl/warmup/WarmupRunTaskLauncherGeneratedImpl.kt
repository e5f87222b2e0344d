/*
 * Entity for WarmupRunTaskLauncher: a BaseEntity keyed by eid that keeps its creating schema and
 * adds no members.
 */
package fleet.workspace.run.impl.warmup

import com.jetbrains.rhizomedb.impl.BaseEntity

class WarmupRunTaskLauncherGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: WarmupRunTaskLauncherGeneratedSchema)
  : BaseEntity(eid, WarmupRunTaskLauncher::class, initialized), WarmupRunTaskLauncher {
}
