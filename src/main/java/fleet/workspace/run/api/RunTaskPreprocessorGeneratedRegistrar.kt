/*
 * Registers the RunTaskPreprocessor schema with the database. It declares the superclasses, links
 * already-found attributes to this class's properties, then declares the order and type
 * attributes. It returns a factory holding both attribute ids, so both must exist by then.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

// Generated, do not modify manually

object RunTaskPreprocessorGeneratedRegistrar : SchemaRegistrar {

  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)

    RTsuperclass(RunTaskPreprocessor::class)
    // A null from RTfindAttribute skips linking, and the declarations below still run.
    RTfindAttribute(RunTaskPreprocessor::type)?.let {
      RTaddPropertyToAttribute(it, RunTaskPreprocessor::type)
    }
    RTfindAttribute(RunTaskPreprocessor::order)?.let {
      RTaddPropertyToAttribute(it, RunTaskPreprocessor::order)
    }
    RTdeclareAttribute(
      RunTaskPreprocessor::order,
      "fleet.workspace.run.api.RunTaskPreprocessor/order",
      RTSchemaConstructor(false, false, false, false, false, false, false, false),
    )
    // These flags differ from those of order in the third and seventh positions;
    // RTSchemaConstructor defines what each one means.
    RTdeclareAttribute(
      RunTaskPreprocessor::type,
      "fleet.workspace.run.api.RunTaskPreprocessor/type",
      RTSchemaConstructor(false, false, true, false, false, false, true, false),
    )

    // Ids are looked up again after declaration and widened to Long; a missing attribute throws
    // here because of the non-null assertion.
    return RunTaskPreprocessorGeneratedSchema(RTfindAttribute(RunTaskPreprocessor::order)!!.toLong(), RTfindAttribute(RunTaskPreprocessor::type)!!.toLong())
  }
}
