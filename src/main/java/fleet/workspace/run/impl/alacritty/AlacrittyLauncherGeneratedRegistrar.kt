/*
 * Registers the AlacrittyLauncher schema with a SchemaBuilder. It declares the supertypes, then
 * links AlacrittyLauncher::type to the attribute already defined for RunTaskLauncher::type.
 * Finally it returns a factory that holds that attribute's id.
 */
package fleet.workspace.run.impl.alacritty

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunTaskLauncher

public object AlacrittyLauncherGeneratedRegistrar : SchemaRegistrar {
  public override fun SchemaBuilder.registerSchema(): EntityFactory {
    val receiver = this
    RTsuperclass(receiver, LegacyEntity::class)
    RTsuperclass(receiver, RunTaskLauncher::class)
    RTsuperclass(receiver, AlacrittyLauncher::class)
    // When RunTaskLauncher::type has no attribute, the link is skipped, and the later lookup with
    // !! then throws NullPointerException.
    val integer: Int? = RTfindAttribute(receiver, RunTaskLauncher::type)
    if (integer != null) {
      RTaddPropertyToAttribute(receiver, integer.toInt(), AlacrittyLauncher::type)
    }
    // The Int attribute id is widened to Long for the schema.
    return AlacrittyLauncherGeneratedSchema(RTfindAttribute(receiver, RunTaskLauncher::type)!!.toLong())
  }
}
