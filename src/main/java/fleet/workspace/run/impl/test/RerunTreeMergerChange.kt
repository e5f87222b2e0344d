/*
 * Defines a change that, when invoked with a change scope, passes a RerunTreeMergerShared built
 * from the held rerun context to shared.
 */
package fleet.workspace.run.impl.test

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.impl.test.RerunTestNodeContextEntity
import fleet.kernel.shared

internal class RerunTreeMergerChange(private val rerunContext: RerunTestNodeContextEntity): (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    with(changeScope) {
      shared(RerunTreeMergerShared(rerunContext))
    }
  }
}
