/*
 * Builds the schema for download launchers. It declares the supertypes, binds
 * DownloadLauncher.type to the attribute already registered for RunTaskLauncher.type, and returns
 * a factory that holds that attribute's id as a Long.
 */
package fleet.workspace.run.api.download

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.workspace.run.api.RunTaskLauncher

object DownloadLauncherGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(RunTaskLauncher::class)
    RTsuperclass(DownloadLauncher::class)
    RTfindAttribute(RunTaskLauncher::type)?.let {
      RTaddPropertyToAttribute(it, DownloadLauncher::type)
    }
    // Unlike the safe lookup above, this one uses !!, so registration throws if
    // RunTaskLauncher.type has no attribute.
    return DownloadLauncherGeneratedSchema(
      RTfindAttribute(RunTaskLauncher::type)!!.toLong(),
    )
  }
}
