/*
 * Registers the RunTaskCompletionProcessor entity schema with a SchemaBuilder and returns the
 * factory for its entities. The steps run in a fixed order. First LegacyEntity and
 * RunTaskCompletionProcessor are recorded as superclasses. Next the order and type properties are
 * linked to any attributes the builder already has, and both attributes are declared under fully
 * qualified names. Last, their ids are looked up and passed to
 * RunTaskCompletionProcessorGeneratedSchema.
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

object RunTaskCompletionProcessorGeneratedRegistrar: SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskCompletionProcessor::class)
    // An attribute found before its own declaration already exists in the builder, and the
    // property is attached to it; a null result skips the step.
    RTfindAttribute(this, RunTaskCompletionProcessor::type)?.also {
      RTaddPropertyToAttribute(this, it, RunTaskCompletionProcessor::type)
    }
    RTfindAttribute(this, RunTaskCompletionProcessor::order)?.also {
      RTaddPropertyToAttribute(this, it, RunTaskCompletionProcessor::order)
    }
    RTdeclareAttribute_fnNvajE(
        this,
        RunTaskCompletionProcessor::order,
        "fleet.workspace.run.api.RunTaskCompletionProcessor/order",
        RTSchemaConstructor(false, false, false, false, false, false, false, false)
    )
    // type is declared with a different flag set from order.
    RTdeclareAttribute_fnNvajE(
        this,
        RunTaskCompletionProcessor::type,
        "fleet.workspace.run.api.RunTaskCompletionProcessor/type",
        RTSchemaConstructor(false, false, true, false, false, false, true, false)
    )
    // The !! lookups rely on the declarations above having made both attributes findable; if they
    // did not, registration stops with a NullPointerException.
    return RunTaskCompletionProcessorGeneratedSchema(
        orderAttr = RTfindAttribute(this, RunTaskCompletionProcessor::order)!!.toLong(),
        typeAttr = RTfindAttribute(this, RunTaskCompletionProcessor::type)!!.toLong()
    )
  }
}
