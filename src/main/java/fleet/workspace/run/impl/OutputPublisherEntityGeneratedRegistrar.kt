/*
 * Registers the OutputPublisherEntity schema. It names the supertypes, binds priority and
 * publisher to any attributes already known for them, and declares both attributes under names
 * qualified by the interface. It then returns a schema object carrying their ids, which later
 * builds entity instances.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

internal object OutputPublisherEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(OutputPublisherEntity::class)
    // The apply block runs only when the lookup finds an attribute, so a missing one is skipped
    // here and created by the declarations below.
    RTfindAttribute(OutputPublisherEntity::priority)?.apply {
      RTaddPropertyToAttribute(this, OutputPublisherEntity::priority)
    }
    RTfindAttribute(OutputPublisherEntity::publisher)?.apply {
      RTaddPropertyToAttribute(this, OutputPublisherEntity::publisher)
    }
    RTdeclareAttribute(OutputPublisherEntity::priority, "fleet.workspace.run.impl.OutputPublisherEntity/priority", RTSchemaConstructor(false, false, false, false, false, false, true, false))
    RTdeclareAttribute(OutputPublisherEntity::publisher, "fleet.workspace.run.impl.OutputPublisherEntity/publisher", RTSchemaConstructor(false, false, false, false, false, false, true, false))
    // The declarations above must come before these lookups; the !! throws if either attribute is
    // still absent, and each id is widened to Long.
    return OutputPublisherEntityGeneratedSchema(priorityAttr = RTfindAttribute(OutputPublisherEntity::priority)!!.toLong(), publisherAttr = RTfindAttribute(OutputPublisherEntity::publisher)!!.toLong())
  }

}
