/*
 * Builds the runtime schema for TestNodeReplacerEntity. It records LegacyEntity and the entity
 * interface as superclasses, links each property to any attribute the builder already knows, and
 * declares both attributes with their names and flag sets. It then returns a
 * TestNodeReplacerEntityGeneratedSchema holding the two attribute ids that generated entities read
 * and write through.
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

object TestNodeReplacerEntityGeneratedRegistrar : SchemaRegistrar  {
    override fun SchemaBuilder.registerSchema(): EntityFactory {
        RTsuperclass(this, LegacyEntity::class)
        RTsuperclass(this, TestNodeReplacerEntity::class)
        // When the builder has no attribute for this property yet, RTfindAttribute yields null and
        // the link step is skipped.
        RTfindAttribute(this, TestNodeReplacerEntity::taskType)?.let {
            RTaddPropertyToAttribute(this, it, TestNodeReplacerEntity::taskType)
        }
        RTfindAttribute(this, TestNodeReplacerEntity::replacer)?.let {
            RTaddPropertyToAttribute(this, it, TestNodeReplacerEntity::replacer)
        }
        // Both attributes are declared under fully qualified names. The taskType flags below
        // differ from these only in the third position.
        RTdeclareAttribute(
            this,
            TestNodeReplacerEntity::replacer,
            
            "fleet.workspace.run.api.test.TestNodeReplacerEntity/replacer",
            RTSchemaConstructor(
                false,
                false,
                false,
                false,
                false,
                false,
                true,
                false,
            )
        )
          RTdeclareAttribute(
            this,
            TestNodeReplacerEntity::taskType,
            
            "fleet.workspace.run.api.test.TestNodeReplacerEntity/taskType",
            RTSchemaConstructor(
                false,
                false,
                true,
                false,
                false,
                false,
                true,
                false,
            )
        )
        
        // These lookups must come after the declarations above. If either attribute is still
        // missing, the !! throws and registration fails instead of returning a schema. Each id is
        // widened to Long to match the schema's fields.
        return TestNodeReplacerEntityGeneratedSchema(
            RTfindAttribute(this, TestNodeReplacerEntity::replacer)!!.toLong(),
            RTfindAttribute(this, TestNodeReplacerEntity::taskType)!!.toLong(),
        )
    }
}
