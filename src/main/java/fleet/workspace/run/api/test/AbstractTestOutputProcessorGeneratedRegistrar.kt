/*
 * Registers the schema for AbstractTestOutputProcessor. It names the supertypes and binds
 * inherited properties to attributes that already exist. It then declares the shouldProcess
 * attribute and returns a factory that carries the resolved attribute ids.
 */
package fleet.workspace.run.api.test

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunTaskOutputProcessor

object AbstractTestOutputProcessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    // Superclasses are registered first, ahead of the attribute lookups below.
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskOutputProcessor::class)
    RTsuperclass(this, AbstractTestOutputProcessor::class)
    // Properties already declared by a supertype are bound to the existing attributes
    val property = RTfindAttribute(this, AbstractTestOutputProcessor::shouldProcess)
    // The lookup of shouldProcess runs before its declaration further down, so binding happens
    // only if some supertype already provides that attribute.
    if (property != null) RTaddPropertyToAttribute(this, property, AbstractTestOutputProcessor::shouldProcess)
    val property1 = RTfindAttribute(this, RunTaskOutputProcessor::type)
    if (property1 != null) RTaddPropertyToAttribute(this, property1, AbstractTestOutputProcessor::type)
    val property2 = RTfindAttribute(this, RunTaskOutputProcessor::order)
    if (property2 != null) RTaddPropertyToAttribute(this, property2, AbstractTestOutputProcessor::order)
    // The attribute is declared under its fully qualified property name.
    RTdeclareAttribute(this, AbstractTestOutputProcessor::shouldProcess, "fleet.workspace.run.api.test.AbstractTestOutputProcessor/shouldProcess", RTSchemaConstructor(false, false, false, false, false, false, true, false))
    // Each lookup is asserted non-null, so registration throws if any of the three attributes
    // cannot be resolved at this point. The ids are converted with toLong for the schema.
    return AbstractTestOutputProcessorGeneratedSchema(
       RTfindAttribute(this, RunTaskOutputProcessor::order)!!.toLong(),
       RTfindAttribute(this, RunTaskOutputProcessor::type)!!.toLong(),
       RTfindAttribute(this, AbstractTestOutputProcessor::shouldProcess)!!.toLong(),
    )
  }
}
