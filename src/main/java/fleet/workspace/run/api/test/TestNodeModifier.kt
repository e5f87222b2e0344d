/*
 * Describes an editable view over one test node, whose title, status, duration and visibility can
 * be set, and which can add children and attach metadata.
 */
package fleet.workspace.run.api.test

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.test.LocalTestId
import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestNodeMetadataDomain
import fleet.common.run.api.test.TestNodeType
import fleet.common.run.api.test.TestingState
import fleet.util.openmap.SerializableKey

interface TestNodeModifier {
  val node: TestNodeEntity

  var title: String
  var status: TestingState
  var duration: Long?
  var visible: Boolean

  /**
   * The order argument defaults to System.nanoTime() at call time, so a later call gets a larger
   * default value. The call's result type is the modifier lambda's T.
   */
  fun <T> addChild(id: LocalTestId, type: TestNodeType, order: Long = System.nanoTime(), producedBy: RunNodeEntity? = null, modifier: TestNodeModifier.() -> T): T
  /**
   * The replace argument defaults to false.
   */
  fun <T : Any> addMetadata(key: SerializableKey<T, TestNodeMetadataDomain>, metadata: T, replace: Boolean = false)
}
