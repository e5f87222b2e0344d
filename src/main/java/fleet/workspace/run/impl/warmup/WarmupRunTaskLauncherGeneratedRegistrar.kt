/*
 * Registers WarmupRunTaskLauncher with a SchemaBuilder by recording LegacyEntity,
 * WarmupTaskLauncher and WarmupRunTaskLauncher as supertypes. It binds no attributes, so the
 * returned schema carries no attribute ids.
 */
package fleet.workspace.run.impl.warmup

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object WarmupRunTaskLauncherGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    val schemaBuilder = this
    schemaBuilder.RTsuperclass(LegacyEntity::class)
    schemaBuilder.RTsuperclass(fleet.common.warmup.WarmupTaskLauncher::class)
    schemaBuilder.RTsuperclass(WarmupRunTaskLauncher::class)
    return WarmupRunTaskLauncherGeneratedSchema(
    )
  }
}
