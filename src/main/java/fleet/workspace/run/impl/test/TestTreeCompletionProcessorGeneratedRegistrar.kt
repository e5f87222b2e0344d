/*
 * Registers the TestTreeCompletionProcessor entity type with a SchemaBuilder. It records
 * LegacyEntity, RunTaskCompletionProcessor and TestTreeCompletionProcessor as supertypes. It then
 * links the subtype's type and order properties to attributes already declared on
 * RunTaskCompletionProcessor, and returns a schema holding those two attribute ids.
 */
package fleet.workspace.run.impl.test

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object TestTreeCompletionProcessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    val schemaBuilder = this
    schemaBuilder.RTsuperclass(LegacyEntity::class)
    schemaBuilder.RTsuperclass(fleet.workspace.run.api.RunTaskCompletionProcessor::class)
    schemaBuilder.RTsuperclass(TestTreeCompletionProcessor::class)
    // When the parent attribute exists, the subtype's property is bound to it, so both names reach
    // one attribute; a missing attribute is skipped here.
    schemaBuilder.RTfindAttribute(fleet.workspace.run.api.RunTaskCompletionProcessor::type)?.let { attr ->
      schemaBuilder.RTaddPropertyToAttribute(attr,TestTreeCompletionProcessor::type)
    }
    schemaBuilder.RTfindAttribute(fleet.workspace.run.api.RunTaskCompletionProcessor::order)?.let { attr ->
      schemaBuilder.RTaddPropertyToAttribute(attr,TestTreeCompletionProcessor::order)
    }
    // The same lookups run again, but here a missing attribute throws at the !!.
    return TestTreeCompletionProcessorGeneratedSchema(
      orderAttr=schemaBuilder.RTfindAttribute(fleet.workspace.run.api.RunTaskCompletionProcessor::order)!!.toLong(),
      typeAttr=schemaBuilder.RTfindAttribute(fleet.workspace.run.api.RunTaskCompletionProcessor::type)!!.toLong()
    )
  }
}
