// Part of the host stand-in: location helpers.
package fleet.common.util

import fleet.api.Directory
import fleet.api.FileAddress
import fleet.api.Location

fun getFileOrDirectory(location: Location): FileAddress? = when (location) {
  is Directory -> location.fileAddress
  Location.Unknown -> null
}
