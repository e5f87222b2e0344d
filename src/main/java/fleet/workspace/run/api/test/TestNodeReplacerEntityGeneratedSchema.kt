/*
 * Holds the two attribute ids from registration and, as the factory, binds every entity it creates
 * to them.
 */
package fleet.workspace.run.api.test

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class TestNodeReplacerEntityGeneratedSchema(
    val replacerAttr: Long,
    val taskTypeAttr: Long,
) : EntityFactory {
    override fun create(eid: Int, initialized: Boolean): Entity {
        return TestNodeReplacerEntityGeneratedImpl(eid, initialized, this)
    }
}
