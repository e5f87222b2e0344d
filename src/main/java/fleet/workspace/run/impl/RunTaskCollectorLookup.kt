package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.lookupImpl
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.run.impl.RunTaskCollectorService
import fleet.common.topology.ServiceEntity

// finds a service of the root's provider that can collect run tasks, or null if there is none yet
internal class RunTaskCollectorLookup(private val statusEntity: SharedProjectRootStatusEntity) : () -> ServiceEntity? {
    override fun invoke(): ServiceEntity? {

        val provider = statusEntity.projectRootService.provider

        // Of all services under the root's provider, the first implementing
        // RunTaskCollectorService is returned; lookup order decides when several match.
        return DbContext.threadBound.impl.lookupImpl(
            ServiceEntity::provider,
            provider, ServiceEntity::class
        )
            .firstOrNull { it is RunTaskCollectorService }
    }
}
