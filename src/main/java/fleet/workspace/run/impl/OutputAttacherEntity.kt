/*
 * Declares a stored entity pairing an output attacher with an integer priority.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.LegacyEntity

interface OutputAttacherEntity : LegacyEntity {
  var priority: Int
  var attacher: OutputAttacher
}
