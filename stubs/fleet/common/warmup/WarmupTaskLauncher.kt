// Part of the host stand-in: the warm-up launchers that plug-ins contribute.
package fleet.common.warmup

import com.jetbrains.rhizomedb.LegacyEntity

interface WarmupTaskLauncher : LegacyEntity
