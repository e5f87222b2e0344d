package fleet.workspace.run.api.test

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.Indexed

import fleet.protocol.run.TaskType

interface TestNodeReplacerEntity : LegacyEntity {
  /**
   * Indexed, not unique: several replacers may share a task type, and testNodeReplacers looks
   * them all up by this attribute.
   */
  @Indexed
  var taskType: TaskType

  var replacer: TestNodeReplacer
}
