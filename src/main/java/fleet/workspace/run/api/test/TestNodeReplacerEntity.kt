package fleet.workspace.run.api.test

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.Unique

import fleet.protocol.run.TaskType

interface TestNodeReplacerEntity : LegacyEntity {
  /**
   * Marked unique; testNodeReplacers looks entities up by this attribute.
   */
  @Unique
  var taskType: TaskType

  var replacer: TestNodeReplacer
}
