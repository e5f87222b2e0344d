// Part of the host stand-in: the runtime that generated entity classes call to reach the store.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.lookup
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

abstract class BaseEntity(override val eid: Int, val entityClass: KClass<*>, initialized: Boolean) : Entity {
  override fun equals(other: Any?): Boolean = other is Entity && other.eid == eid
  override fun hashCode(): Int = eid
  override fun toString(): String = "${entityClass.simpleName}($eid)"
}

interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

/** Collects a generated entity's schema: every property name is one attribute. */
object SchemaBuilder

class RTSchemaConstructor(
  val indexed: Boolean, val unique: Boolean, val cascadeDelete: Boolean, val required: Boolean,
  val autoconnected: Boolean, val component: Boolean, val isSerialized: Boolean, val isStorageSerialized: Boolean,
)

@JvmName("superclassExt")
fun SchemaBuilder.RTsuperclass(kClass: KClass<*>) {}
fun RTsuperclass(builder: SchemaBuilder, kClass: KClass<*>) {}

@JvmName("findAttributeExt")
fun SchemaBuilder.RTfindAttribute(prop: KProperty1<*, *>): Int? = Db.attributeId(prop.name)
fun RTfindAttribute(builder: SchemaBuilder, prop: KProperty1<*, *>): Int? = Db.attributeId(prop.name)

@JvmName("addPropertyExt")
fun SchemaBuilder.RTaddPropertyToAttribute(attribute: Int, prop: KProperty1<*, *>) {}
fun RTaddPropertyToAttribute(builder: SchemaBuilder, attribute: Int, prop: KProperty1<*, *>) {}

/**
 * The name argument and every flag in schema are ignored here. The attribute is keyed by the bare
 * property name, so same-named properties of different entity types share one value slot, whereas
 * rhizomedb declares the attribute under the name it is given.
 */
@JvmName("declareAttributeExt")
fun SchemaBuilder.RTdeclareAttribute(prop: KProperty1<*, *>, name: String, schema: RTSchemaConstructor) {
  Db.attributeId(prop.name)
}
fun RTdeclareAttribute(builder: SchemaBuilder, prop: KProperty1<*, *>, name: String, schema: RTSchemaConstructor) {
  Db.attributeId(prop.name)
}
fun RTdeclareAttribute_fnNvajE(builder: SchemaBuilder, prop: KProperty1<*, *>, name: String, schema: RTSchemaConstructor) {
  Db.attributeId(prop.name)
}

@Suppress("UNCHECKED_CAST")
fun <T> RTget(entity: Entity, attribute: Long): T = Db.get(entity.eid, Db.read { Db.attributeNames[attribute.toInt()]!! }) as T
fun RTset(entity: Entity, attribute: Long, value: Any?) = Db.set(entity.eid, Db.read { Db.attributeNames[attribute.toInt()]!! }, value)
@JvmName("getExt")
fun <T> Entity.RTget(attribute: Long): T = RTget(this, attribute)
@JvmName("setExt")
fun Entity.RTset(attribute: Long, value: Any?) = RTset(this, attribute, value)

fun <E : Any, V> lookupImpl(db: Db, prop: KProperty1<*, V>, value: V, kClass: KClass<E>): List<E> =
  @Suppress("UNCHECKED_CAST") lookup(prop as KProperty1<Entity, V>, value).filter { kClass.isInstance(it) } as List<E>
@JvmName("lookupImplExt")
fun <E : Any, V> Db.lookupImpl(prop: KProperty1<*, V>, value: V, kClass: KClass<E>): List<E> = lookupImpl(this, prop, value, kClass)
