/*
 * Registers the RunTaskOutputProcessor entity schema and returns the factory for its entities.
 * LegacyEntity and RunTaskOutputProcessor are recorded as superclasses first. The order and type
 * properties are then attached to any attributes that already exist, and both attributes are
 * declared under qualified names. Their ids are read back last and passed to
 * RunTaskOutputProcessorGeneratedSchema.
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

object RunTaskOutputProcessorGeneratedRegistrar: SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskOutputProcessor::class)
    // A null result means no attribute exists yet, so linking is skipped and the declaration below
    // supplies it.
    RTfindAttribute(this, RunTaskOutputProcessor::type)?.also {
      RTaddPropertyToAttribute(this, it, RunTaskOutputProcessor::type)
    }
    RTfindAttribute(this, RunTaskOutputProcessor::order)?.also {
      RTaddPropertyToAttribute(this, it, RunTaskOutputProcessor::order)
    }
    RTdeclareAttribute_fnNvajE(
        this,
        RunTaskOutputProcessor::order,
        "fleet.workspace.run.api.RunTaskOutputProcessor/order",
        RTSchemaConstructor(false, false, false, false, false, false, false, false)
    )
    // type uses a different flag set from order.
    RTdeclareAttribute_fnNvajE(
        this,
        RunTaskOutputProcessor::type,
        "fleet.workspace.run.api.RunTaskOutputProcessor/type",
        RTSchemaConstructor(false, false, true, false, false, false, true, false)
    )
    // Each !! depends on the declarations above; a missing attribute makes registration throw a
    // NullPointerException.
    return RunTaskOutputProcessorGeneratedSchema(
        orderAttr = RTfindAttribute(this, RunTaskOutputProcessor::order)!!.toLong(),
        typeAttr = RTfindAttribute(this, RunTaskOutputProcessor::type)!!.toLong()
    )
  }
}
