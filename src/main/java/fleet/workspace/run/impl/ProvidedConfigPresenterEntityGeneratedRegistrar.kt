/*
 * Registers the ProvidedConfigPresenterEntity schema. Supertypes come first, then existing
 * taskType and presentation attributes are bound to their properties. Both attributes are then
 * declared under names qualified by the interface, and the schema object built from their ids is
 * returned.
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

internal object ProvidedConfigPresenterEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(ProvidedConfigPresenterEntity::class)
    // The apply block runs only when an attribute already exists for the property; otherwise the
    // declaration below supplies it.
    RTfindAttribute(ProvidedConfigPresenterEntity::taskType)?.apply {
      RTaddPropertyToAttribute(this, ProvidedConfigPresenterEntity::taskType)
    }
    RTfindAttribute(ProvidedConfigPresenterEntity::presentation)?.apply {
      RTaddPropertyToAttribute(this, ProvidedConfigPresenterEntity::presentation)
    }
    // presentation and taskType are declared here, before the lookups on the return line.
    RTdeclareAttribute(ProvidedConfigPresenterEntity::presentation, "fleet.workspace.run.impl.ProvidedConfigPresenterEntity/presentation", RTSchemaConstructor(false, false, false, false, false, false, true, false))
    RTdeclareAttribute(ProvidedConfigPresenterEntity::taskType, "fleet.workspace.run.impl.ProvidedConfigPresenterEntity/taskType", RTSchemaConstructor(false, false, false, false, false, false, true, false))
    // The !! throws if a lookup still finds nothing; each id is converted to Long for the schema
    // constructor, which hands the ids to every entity it creates.
    return ProvidedConfigPresenterEntityGeneratedSchema(presentationAttr = RTfindAttribute(ProvidedConfigPresenterEntity::presentation)!!.toLong(), taskTypeAttr = RTfindAttribute(ProvidedConfigPresenterEntity::taskType)!!.toLong())
  }

}
