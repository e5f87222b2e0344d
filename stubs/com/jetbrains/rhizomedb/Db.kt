// Part of the host stand-in: the entity store, one in-memory database per process behind one lock.
package com.jetbrains.rhizomedb

import kotlinx.coroutines.flow.MutableStateFlow
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import kotlin.jvm.internal.CallableReference
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

interface Entity {
  val eid: Int
}

interface LegacyEntity : Entity

/**
 * Nothing in this stub reads Indexed or Unique. Lookups scan every entity in creation order, and a
 * second entity with the same unique value is stored without complaint, unlike rhizomedb, which
 * rejects it.
 */
@Target(AnnotationTarget.PROPERTY) annotation class Indexed
@Target(AnnotationTarget.PROPERTY) annotation class Unique
@Target(AnnotationTarget.PROPERTY) annotation class CascadeDeleteBy

/** An attribute of an entity type; its value lives in the store under [name]. */
open class Attribute<T>(val name: String, val cascadeDelete: Boolean = false) {
  override fun toString(): String = name
}

/** An entity type given as an object with its attributes, instead of as a generated class. */
abstract class EntityType<E : Entity>(val entityClass: KClass<E>) {
  protected fun <T> attr(name: String, cascadeDelete: Boolean = false) = Attribute<T>(name, cascadeDelete)
}

/** The store: values by entity id and attribute name. */
object Db {
  val lock = Any()
  private var nextEid = 1
  internal val entities = LinkedHashMap<Int, Entity>()
  internal val values = HashMap<Int, MutableMap<String, Any?>>()
  internal val attributeIds = HashMap<String, Int>()
  internal val attributeNames = HashMap<Int, String>()
  private val factories = HashMap<Class<*>, com.jetbrains.rhizomedb.impl.EntityFactory?>()
  val version = MutableStateFlow(0L)
  internal val changeDepth = ThreadLocal.withInitial { 0 }

  fun <T> read(f: () -> T): T = synchronized(lock) { f() }

  fun bump() {
    synchronized(lock) { version.value = version.value + 1 }
  }

  fun attributeId(name: String): Int = synchronized(lock) {
    attributeIds.getOrPut(name) { (attributeIds.size + 1).also { attributeNames[it] = name } }
  }

  fun get(eid: Int, name: String): Any? = synchronized(lock) { values[eid]?.get(name) }

  fun set(eid: Int, name: String, value: Any?) {
    synchronized(lock) {
      val map = values[eid] ?: throw IllegalStateException("Entity $eid does not exist")
      map[name] = value
      if (changeDepth.get() == 0) bump()
    }
  }

  fun exists(entity: Entity): Boolean = synchronized(lock) { entities[entity.eid] === entity }

  fun all(): List<Entity> = synchronized(lock) { entities.values.toList() }

  fun <E : Entity> create(kClass: KClass<E>): E = synchronized(lock) {
    val eid = nextEid++
    // every entity has a durable id, which a caller may set in place of this one
    values[eid] = hashMapOf<String, Any?>("uid" to fleet.util.UID.random())
    val factory = factories.getOrPut(kClass.java) { registrar(kClass.java) }
    @Suppress("UNCHECKED_CAST")
    val entity = (factory?.create(eid, true) ?: proxy(kClass.java, eid)) as E
    entities[eid] = entity
    entity
  }

  private fun registrar(cls: Class<*>): com.jetbrains.rhizomedb.impl.EntityFactory? {
    val registrar = try {
      Class.forName(cls.name + "GeneratedRegistrar", true, cls.classLoader).getField("INSTANCE").get(null)
    }
    catch (e: ReflectiveOperationException) {
      return null
    }
    return with(registrar as com.jetbrains.rhizomedb.impl.SchemaRegistrar) { com.jetbrains.rhizomedb.impl.SchemaBuilder.registerSchema() }
  }

  fun delete(entity: Entity) {
    synchronized(lock) {
      if (entities.remove(entity.eid) == null) return
      values.remove(entity.eid)
      // entities that hang on this one through a cascading reference go with it
      for (other in entities.values.toList()) {
        val map = values[other.eid] ?: continue
        if (map.entries.any { (name, v) -> v == entity && cascades(other, name) }) delete(other)
      }
      // the references the others hold to it are retracted
      for (map in values.values) {
        for ((name, v) in map.entries.toList()) {
          when {
            v == entity -> map.remove(name)
            v is Set<*> && entity in v -> map[name] = v - entity
            v is List<*> && entity in v -> map[name] = v - entity
          }
        }
      }
      if (changeDepth.get() == 0) bump()
    }
  }

  private fun cascades(entity: Entity, name: String): Boolean =
    cascadeNames.contains(name) || entity.javaClass.interfaces.any { itf -> cascadeProperty(itf, name) }

  /** Attribute names that cascade for entity types given as objects. */
  val cascadeNames = HashSet<String>()

  private fun cascadeProperty(itf: Class<*>, name: String): Boolean =
    listOf(itf) .plus(itf.interfaces).any { c ->
      c.declaredMethods.any { m ->
        m.name == "get${name.replaceFirstChar(Char::uppercase)}\$annotations" && m.isAnnotationPresent(CascadeDeleteBy::class.java)
      }
    }

  private fun proxy(cls: Class<*>, eid: Int): Entity =
    Proxy.newProxyInstance(cls.classLoader, arrayOf(cls), EntityHandler(eid, cls)) as Entity
}

private class EntityHandler(val eid: Int, val cls: Class<*>) : InvocationHandler {
  override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
    val n = args?.size ?: 0
    when {
      method.name == "getEid" && n == 0 -> return eid
      method.name == "equals" && n == 1 -> return proxy === args!![0]
      method.name == "hashCode" && n == 0 -> return eid
      method.name == "toString" && n == 0 -> return "${cls.simpleName}($eid)"
      method.isDefault -> return InvocationHandler.invokeDefault(proxy, method, *(args ?: emptyArray()))
      n == 0 && method.name.startsWith("is") -> return read(method.name, method.returnType)
      n == 0 && method.name.startsWith("get") -> return read(propertyName(method.name.removePrefix("get")), method.returnType)
      n == 1 && method.name.startsWith("set") -> {
        val name = method.name.removePrefix("set")
        val isName = "is$name"
        Db.set(eid, if (cls.methods.any { it.name == isName }) isName else propertyName(name), args!![0])
        return null
      }
    }
    throw UnsupportedOperationException("${cls.name}.${method.name}")
  }

  private fun propertyName(s: String) = s.replaceFirstChar(Char::lowercase)

  private fun read(name: String, type: Class<*>): Any? = Db.get(eid, name) ?: when (type) {
    java.lang.Boolean.TYPE -> false
    Integer.TYPE -> 0
    java.lang.Long.TYPE -> 0L
    java.lang.Float.TYPE -> 0f
    Set::class.java -> emptySet<Any>()
    List::class.java -> emptyList<Any>()
    else -> null
  }
}

/** The class a property reference was taken on. */
internal fun ownerClass(prop: KProperty<*>): Class<*>? =
  ((prop as? CallableReference)?.owner as? ClassBasedDeclarationContainer)?.jClass

fun Entity.exists(): Boolean = Db.exists(this)

operator fun <T> Entity.get(attribute: Attribute<T>): T {
  @Suppress("UNCHECKED_CAST")
  return Db.get(eid, attribute.name) as T
}

fun <E : Entity> byEntityType(kClass: KClass<E>): List<E> = Db.read {
  Db.all().filter { kClass.isInstance(it) }.map {
    @Suppress("UNCHECKED_CAST")
    it as E
  }
}

private fun matches(entity: Entity, name: String, value: Any?): Boolean {
  val v = Db.get(entity.eid, name)
  return v == value || (v is Set<*> && v.contains(value))
}

fun <E : Entity, V> lookup(prop: KProperty1<E, V>, value: V): List<E> = Db.read {
  val owner = ownerClass(prop)
  Db.all().filter { (owner == null || owner.isInstance(it)) && matches(it, prop.name, value) }.map {
    @Suppress("UNCHECKED_CAST")
    it as E
  }
}

fun <E : Entity, V> lookupOne(prop: KProperty1<E, V>, value: V): E? = lookup(prop, value).firstOrNull()

/** The entity whose [prop] refers to this one. */
fun <E : Entity, V> Entity.lookupOne(prop: KProperty1<E, V>): E? = Db.read {
  val owner = ownerClass(prop)
  Db.all().firstOrNull { (owner == null || owner.isInstance(it)) && matches(it, prop.name, this) }?.let {
    @Suppress("UNCHECKED_CAST")
    it as E
  }
}

fun <T> entities(attribute: Attribute<T>, value: Any?): Set<Entity> = Db.read {
  Db.all().filter { matches(it, attribute.name, value) }.toSet()
}

@Suppress("UNCHECKED_CAST")
fun <T, E : Entity> entity(attribute: Attribute<T>, value: T): E? = entities(attribute, value).firstOrNull() as E?

/** Reads of the database bound to the calling thread; here there is one database. */
class DbContext<Q>(val impl: Q) {
  companion object {
    val threadBound: DbContext<Db> = DbContext(Db)
  }
}

abstract class ChangeScope {
  open fun <E : Entity> new(kClass: KClass<E>, init: E.() -> Unit): E {
    val entity = Db.create(kClass)
    entity.init()
    return entity
  }

  open fun <E : Entity> new(type: EntityType<E>, init: E.() -> Unit): E = new(type.entityClass, init)

  fun delete(entity: Entity) = Db.delete(entity)

  @JvmName("deleteThis")
  fun Entity.delete() = Db.delete(this)

  @JvmName("getThis")
  @Suppress("UNCHECKED_CAST")
  operator fun <T> Entity.get(attribute: Attribute<T>): T = Db.get(eid, attribute.name) as T

  @JvmName("setThis")
  operator fun <T> Entity.set(attribute: Attribute<T>, value: T) = Db.set(eid, attribute.name, value)

  operator fun <T> set(entity: Entity, attribute: Attribute<T>, value: T) = Db.set(entity.eid, attribute.name, value)

  fun <T> add(entity: Entity, attribute: Attribute<Set<T>>, value: T) =
    Db.set(entity.eid, attribute.name, entity[attribute].orEmpty() + value)

  fun <T> remove(entity: Entity, attribute: Attribute<Set<T>>, value: T) =
    Db.set(entity.eid, attribute.name, entity[attribute].orEmpty() - value)
}

/** Updates the entity whose [prop] is [value], or makes one. */
fun <E : Entity, V> ChangeScope.changeOrCreate(prop: KProperty1<E, V>, value: V, init: E.() -> Unit): E {
  val entity = lookupOne(prop, value) ?: @Suppress("UNCHECKED_CAST") new(ownerClass(prop)!!.kotlin as KClass<E>) {}
  entity.init()
  return entity
}
