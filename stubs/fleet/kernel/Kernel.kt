// Part of the host stand-in: changes, shared entities and the reactive waits of the kernel.
package fleet.kernel

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.get
import fleet.kernel.rete.launchOnEach
import com.jetbrains.rhizomedb.lookupOne
import fleet.kernel.rete.WithMatchResult
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.reflect.KClass

/** An entity that lives in the shared part of the database. */
interface SharedEntity : Entity {
  val uid: UID get() = this[Durable.Id]
}

object Durable {
  val Id = Attribute<UID>("uid")
  val storageKeyAttr = Attribute<Any?>("storageKey")
}

abstract class SharedChangeScope : ChangeScope()

private object Change : SharedChangeScope()

object Kernel {
  val logger: KLogger = KLoggers.logger(Kernel::class)
}

/** Runs [f] under the database lock, then wakes every reactive read. */
suspend fun <T> change(f: ChangeScope.() -> T): T = changeNow(f)

internal fun <T> changeNow(f: ChangeScope.() -> T): T = synchronized(Db.lock) {
  Db.changeDepth.set(Db.changeDepth.get() + 1)
  try {
    Change.f()
  }
  finally {
    Db.changeDepth.set(Db.changeDepth.get() - 1)
    if (Db.changeDepth.get() == 0) Db.bump()
  }
}

fun <T> ChangeScope.shared(f: SharedChangeScope.() -> T): T = Change.f()

fun <E : Entity> ChangeScope.newShared(kClass: KClass<E>, init: E.() -> Unit): E = new(kClass, init)

fun <T> SharedChangeScope.withKey(key: Any, f: SharedChangeScope.() -> T): T = f()

/** Deletes [entity] together with this one. */
fun Entity.sharedCascadeDelete(entity: Entity) {
  Db.cascadeNames += "cascadeDeleteBy"
  Db.set(entity.eid, "cascadeDeleteBy", this)
}

@Suppress("UNCHECKED_CAST")
fun <E : Entity> UID.byUidOrNull(): E? = lookupOne(SharedEntity::uid, this) as E?

/** Suspends until [condition] holds, rereading it at every change. */
suspend fun waitFor(condition: () -> Boolean) {
  Db.version.first { Db.read { runCatching(condition).getOrDefault(false) } }
}

suspend fun <T : Any> waitForNotNull(f: () -> T?): T {
  var result: T? = null
  Db.version.first { Db.read { result = runCatching(f).getOrNull() }; result != null }
  return result!!
}

suspend fun <T : Any> waitForNotNullWithTimeout(millis: Long, f: () -> T?): T = withTimeout(millis) { waitForNotNull(f) }

suspend fun <T : Any> waitForNotNullWithTimeoutOrNull(millis: Long, f: () -> T?): T? = withTimeoutOrNull(millis) { waitForNotNull(f) }

/** Runs [f], cancelled when one of [entities] is deleted. */
suspend fun <T> withEntities(vararg entities: Entity, f: suspend CoroutineScope.() -> T): T =
  when (val result = tryWithCondition({ entities.all { it.exists() } }, f)) {
    is WithMatchResult.Success -> result.value
    is WithMatchResult.Failure -> throw kotlinx.coroutines.CancellationException("an entity of $entities was deleted")
  }

suspend fun <T> tryWithEntities(vararg entities: Entity, f: suspend CoroutineScope.() -> T): WithMatchResult<T> =
  tryWithCondition({ entities.all { it.exists() } }, f)

/** Runs [f] while [condition] holds; cancels it and answers Failure when it turns false. */
suspend fun <T> tryWithCondition(condition: () -> Boolean, f: suspend CoroutineScope.() -> T): WithMatchResult<T> = coroutineScope {
  if (!Db.read { runCatching(condition).getOrDefault(false) }) return@coroutineScope WithMatchResult.Failure
  val job = async { f() }
  val watcher = launch {
    waitFor { !condition() }
    job.cancel()
  }
  try {
    WithMatchResult.Success(job.await())
  }
  catch (e: kotlinx.coroutines.CancellationException) {
    if (job.isCancelled && !watcher.isActive) WithMatchResult.Failure else throw e
  }
  finally {
    watcher.cancel()
  }
}

/** Launches [f] in this scope, bound to [entities]: it is cancelled when one of them is deleted. */
fun CoroutineScope.saga(vararg entities: Entity, f: suspend CoroutineScope.() -> Unit): Job = launch {
  tryWithEntities(*entities, f = f)
}

@JvmName("sagaIn")
fun saga(scope: CoroutineScope, vararg entities: Entity, f: suspend CoroutineScope.() -> Unit): Job = scope.saga(*entities, f = f)

/** Runs [f] for each entity of [kClass], present and to come, while it lives. */
suspend fun <E : Entity> launchOnEachEntity(kClass: KClass<E>, f: suspend CoroutineScope.(E) -> Unit) {
  fleet.kernel.rete.each(kClass).launchOnEach(f)
}
