/*
 * Registers the RunTaskLauncher schema. It records the superclasses first and links the type
 * property to any attribute already present. It then declares the type attribute under its
 * qualified name, looks up that attribute's id and passes it as a Long to
 * RunTaskLauncherGeneratedSchema.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute_fnNvajE
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object RunTaskLauncherGeneratedRegistrar: SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskLauncher::class)
    RTfindAttribute(this, RunTaskLauncher::type)?.also {
      RTaddPropertyToAttribute(this, it, RunTaskLauncher::type)
    }
    RTdeclareAttribute_fnNvajE(
        this,
        RunTaskLauncher::type,
        "fleet.workspace.run.api.RunTaskLauncher/type",
        RTSchemaConstructor(false, false, true, false, false, false, true, false)
    )
    // The !! assumes the declaration above made the attribute findable; if it did not,
    // registration throws a NullPointerException.
    return RunTaskLauncherGeneratedSchema(
        typeAttr = RTfindAttribute(this, RunTaskLauncher::type)!!.toLong()
    )
  }
}
