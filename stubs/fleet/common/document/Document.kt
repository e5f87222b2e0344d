// Part of the host stand-in: open documents.
package fleet.common.document

import fleet.api.FileAddress
import fleet.kernel.SharedEntity

interface DocumentEntity : SharedEntity {
  val fileAddress: FileAddress
}
