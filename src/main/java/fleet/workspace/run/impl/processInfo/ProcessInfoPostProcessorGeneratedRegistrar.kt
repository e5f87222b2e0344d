/*
 * Registers the ProcessInfoPostProcessor schema as a subtype of LegacyEntity and
 * RunTaskOutputProcessor. It declares no attributes of its own; it reuses the parent's type and
 * order attributes and returns a schema object holding their ids.
 */
package fleet.workspace.run.impl.processInfo

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.workspace.run.api.RunTaskOutputProcessor

internal object ProcessInfoPostProcessorGeneratedRegistrar: SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskOutputProcessor::class)
    RTsuperclass(this, ProcessInfoPostProcessor::class)
    // The property is bound to the inherited attribute only when the lookup finds it; otherwise
    // the binding is skipped silently.
    RTfindAttribute(this, RunTaskOutputProcessor::type)?.let { attr -> 
      RTaddPropertyToAttribute(this, attr, ProcessInfoPostProcessor::type)
    }
    RTfindAttribute(this, RunTaskOutputProcessor::order)?.let { attr -> 
      RTaddPropertyToAttribute(this, attr, ProcessInfoPostProcessor::order)
    }
    // The !! lookups throw if RunTaskOutputProcessor's attributes are not registered in this
    // builder. The ids are passed order first, then type, to match the schema constructor's
    // parameters.
    return ProcessInfoPostProcessorGeneratedSchema(RTfindAttribute(this, RunTaskOutputProcessor::order)!!.toLong(), RTfindAttribute(this, RunTaskOutputProcessor::type)!!.toLong())
  }
}
