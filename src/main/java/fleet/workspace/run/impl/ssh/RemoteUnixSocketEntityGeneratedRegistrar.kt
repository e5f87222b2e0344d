/*
 * Registers the RemoteUnixSocketEntity schema. It records the supertypes, links each property to
 * any attribute the builder already knows, declares the three attributes under qualified names,
 * and then builds the schema object from their ids. The final lookups have to run after the
 * declarations, because the !! calls throw when an attribute cannot be found.
 */
package fleet.workspace.run.impl.ssh

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

internal object RemoteUnixSocketEntityGeneratedRegistrar: SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RemoteUnixSocketEntity::class)
    // If socket has no attribute in the builder yet, the lookup returns null and the link is
    // skipped; the same applies to remotePath and parent below.
    RTfindAttribute(this, RemoteUnixSocketEntity::socket)?.let { attr -> 
      RTaddPropertyToAttribute(this, attr, RemoteUnixSocketEntity::socket)
    }
    RTfindAttribute(this, RemoteUnixSocketEntity::remotePath)?.let { attr -> 
      RTaddPropertyToAttribute(this, attr, RemoteUnixSocketEntity::remotePath)
    }
    RTfindAttribute(this, RemoteUnixSocketEntity::parent)?.let { attr -> 
      RTaddPropertyToAttribute(this, attr, RemoteUnixSocketEntity::parent)
    }
    // Each attribute name is the interface's qualified name followed by a slash and the property
    // name. The RTSchemaConstructor flags differ for each of the three attributes.
    RTdeclareAttribute(this, RemoteUnixSocketEntity::parent, "fleet.workspace.run.impl.ssh.RemoteUnixSocketEntity/parent", RTSchemaConstructor(false, true, false, false, false, true, true, false))
    RTdeclareAttribute(this, RemoteUnixSocketEntity::remotePath, "fleet.workspace.run.impl.ssh.RemoteUnixSocketEntity/remotePath", RTSchemaConstructor(false, false, true, true, false, false, true, false))
    RTdeclareAttribute(this, RemoteUnixSocketEntity::socket, "fleet.workspace.run.impl.ssh.RemoteUnixSocketEntity/socket", RTSchemaConstructor(false, false, false, false, false, false, true, false))
    // The ids are passed in parent, remotePath, socket order, which must match the schema
    // constructor's parameter order.
    return RemoteUnixSocketEntityGeneratedSchema(RTfindAttribute(this, RemoteUnixSocketEntity::parent)!!.toLong(), RTfindAttribute(this, RemoteUnixSocketEntity::remotePath)!!.toLong(), RTfindAttribute(this, RemoteUnixSocketEntity::socket)!!.toLong())
  }
}
