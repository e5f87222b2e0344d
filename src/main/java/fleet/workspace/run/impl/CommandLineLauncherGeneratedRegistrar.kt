/*
 * Registers the CommandLineLauncher schema. It declares the supertypes and links
 * CommandLineLauncher::type to the attribute found for RunTaskLauncher::type. It then returns a
 * schema holding that attribute's id.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunTaskLauncher

object CommandLineLauncherGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskLauncher::class)
    RTsuperclass(this, CommandLineLauncher::class)
    RTfindAttribute(this, RunTaskLauncher::type)?.also { attributeEid ->
      RTaddPropertyToAttribute(this, attributeEid, CommandLineLauncher::type)
    }
    // If no attribute exists, the also block above just skips linking, but this !! throws.
    return CommandLineLauncherGeneratedSchema(RTfindAttribute(this, RunTaskLauncher::type)!!.toLong())
  }
}
