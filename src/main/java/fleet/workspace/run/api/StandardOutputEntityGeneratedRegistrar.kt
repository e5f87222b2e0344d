/*
 * Registers the StandardOutputEntity schema with a SchemaBuilder and returns the factory that
 * creates its entities. It first declares LegacyEntity and StandardOutputEntity as supertypes.
 * Next it attaches each of the three properties to its attribute if that attribute is already
 * known. It then declares the three attributes under their qualified names. Finally it returns a
 * schema object that holds their ids. The final lookups use !!, so the declarations must come
 * before the return.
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

object StandardOutputEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, StandardOutputEntity::class)
    (RTfindAttribute(this, StandardOutputEntity::entityWithOutput))?.let { attribute -> RTaddPropertyToAttribute(this, attribute, StandardOutputEntity::entityWithOutput) }
    (RTfindAttribute(this, StandardOutputEntity::historyFlow))?.let { attribute -> RTaddPropertyToAttribute(this, attribute, StandardOutputEntity::historyFlow) }
    (RTfindAttribute(this, StandardOutputEntity::commandCounter))?.let { attribute -> RTaddPropertyToAttribute(this, attribute, StandardOutputEntity::commandCounter) }
    RTdeclareAttribute_fnNvajE(this, StandardOutputEntity::commandCounter, "fleet.workspace.run.api.StandardOutputEntity/commandCounter", RTSchemaConstructor(false, false, false, false, false, false, true, false))
    // This flag vector differs from the other two in its second and sixth positions. The other two
    // share the same flags.
    RTdeclareAttribute_fnNvajE(this, StandardOutputEntity::entityWithOutput, "fleet.workspace.run.api.StandardOutputEntity/entityWithOutput", RTSchemaConstructor(false, true, false, false, false, true, true, false))
    RTdeclareAttribute_fnNvajE(this, StandardOutputEntity::historyFlow, "fleet.workspace.run.api.StandardOutputEntity/historyFlow", RTSchemaConstructor(false, false, false, false, false, false, true, false))
    // Each id is looked up again after declaration and widened to Long. If a lookup still fails,
    // !! throws a NullPointerException and registration aborts.
    return StandardOutputEntityGeneratedSchema(
      commandCounterAttr = (RTfindAttribute(this, StandardOutputEntity::commandCounter))!!.toLong(),
      entityWithOutputAttr = (RTfindAttribute(this, StandardOutputEntity::entityWithOutput))!!.toLong(),
      historyFlowAttr = (RTfindAttribute(this, StandardOutputEntity::historyFlow))!!.toLong()
    )
  }
}
