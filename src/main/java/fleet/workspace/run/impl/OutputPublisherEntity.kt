/*
 * Declares a stored entity pairing an output publisher with an integer priority.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.LegacyEntity

interface OutputPublisherEntity : LegacyEntity {
  var priority: Int
  var publisher: OutputPublisher
}
