// Part of the host stand-in: settings, a plain in-memory map by setting key.
package fleet.common.settings

import fleet.api.FileAddress
import fleet.api.HostId
import java.util.concurrent.ConcurrentHashMap

open class SettingKey<T>(val key: String, val defaultValue: T)

/** The path of the environment file that run tasks without an envFile of their own read. */
object EnvironmentFileSetting : SettingKey<String>("run.environmentFile", "")

private val settings = ConcurrentHashMap<String, Any>()

/** Sets (or, with null, unsets) the value of [key]. */
fun <T : Any> setSetting(key: SettingKey<T>, value: T?) {
  if (value == null) settings.remove(key.key) else settings[key.key] = value
}

/** The value set for [key] on the host, or null. There is one host here. */
fun <T> querySettingKeyOnHost(hostId: HostId, key: SettingKey<T>): T? {
  @Suppress("UNCHECKED_CAST")
  return settings[key.key] as T?
}

/** The value of [key] that applies to [fileAddress], or its default. */
suspend fun <T> querySettingsKey(key: SettingKey<T>, fileAddress: FileAddress): T =
  querySettingKeyOnHost(fileAddress.hostId, key) ?: key.defaultValue
