// Part of the host stand-in: typed keys and the immutable maps they index.
package fleet.util.openmap

data class SerializableKey<T, D>(val key: String)

class SerializableOpenMap<D> private constructor(private val map: Map<SerializableKey<*, D>, Any?>) {
  operator fun contains(key: SerializableKey<*, D>): Boolean = key in map

  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: SerializableKey<T, D>): T? = map[key] as T?

  fun <T> assoc(key: SerializableKey<T, D>, value: T): SerializableOpenMap<D> = SerializableOpenMap(map + (key to value))

  override fun equals(other: Any?): Boolean = other is SerializableOpenMap<*> && other.map == map
  override fun hashCode(): Int = map.hashCode()
  override fun toString(): String = map.mapKeys { it.key.key }.toString()

  companion object {
    fun <D> empty(): SerializableOpenMap<D> = SerializableOpenMap(emptyMap())
  }
}
