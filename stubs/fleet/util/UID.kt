// Part of the host stand-in: unique ids.
package fleet.util

import kotlinx.serialization.Serializable

@Serializable
data class UID(val id: String) {
  companion object {
    fun random(): UID = UID(java.util.UUID.randomUUID().toString())
  }
}
