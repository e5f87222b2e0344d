/*
 * Registers the attacher entity's schema with a builder and returns the factory that creates its
 * instances. It marks the entity's supertypes and links each property to any attribute that is
 * already known. It then declares both attributes as serialized and reads their ids back to build
 * the schema.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute_fnNvajE
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object OutputAttacherEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, OutputAttacherEntity::class)
    // Linking runs only when the lookup finds the attribute; a null result skips it, and the
    // declarations below still run.
    RTfindAttribute(this, OutputAttacherEntity::priority)?.let { id ->
      RTaddPropertyToAttribute(this, id, OutputAttacherEntity::priority)
    }
    RTfindAttribute(this, OutputAttacherEntity::attacher)?.let { id ->
      RTaddPropertyToAttribute(this, id, OutputAttacherEntity::attacher)
    }
    // Both declarations use the same flags: only isSerialized is true, so neither attribute is
    // indexed, unique, required or a component.
    RTdeclareAttribute_fnNvajE(this, OutputAttacherEntity::attacher,
                               "fleet.workspace.run.impl.OutputAttacherEntity/attacher",
                               RTSchemaConstructor(
                                 indexed = false,
                                 unique = false,
                                 cascadeDelete = false,
                                 required = false,
                                 autoconnected = false,
                                 component = false,
                                 isSerialized = true,
                                 isStorageSerialized = false)
    )
    RTdeclareAttribute_fnNvajE(this, OutputAttacherEntity::priority,
                               "fleet.workspace.run.impl.OutputAttacherEntity/priority",
                               RTSchemaConstructor(
                                 indexed = false,
                                 unique = false,
                                 cascadeDelete = false,
                                 required = false,
                                 autoconnected = false,
                                 component = false,
                                 isSerialized = true,
                                 isStorageSerialized = false)
    )
    // The declarations above must come first, because each non-null assertion throws if its
    // attribute cannot be found; each id is widened to Long for the schema.
    return OutputAttacherEntityGeneratedSchema(attacherAttr = RTfindAttribute(this, OutputAttacherEntity::attacher)!!.toLong(),
                                               priorityAttr = RTfindAttribute(this, OutputAttacherEntity::priority)!!.toLong())
  }
}
