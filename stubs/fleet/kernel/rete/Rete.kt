// Part of the host stand-in: reactive queries over the store, recomputed at each change.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookup as dbLookup
import fleet.kernel.tryWithCondition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/** A query: the set of its matches, read from the store as it stands. */
fun interface Query<T> {
  fun matches(): List<T>
}

sealed class WithMatchResult<out T> {
  data class Success<T>(val value: T) : WithMatchResult<T>()
  data object Failure : WithMatchResult<Nothing>()
}

/** One match of a query; it holds while the query still yields its value. */
class Match<T>(val value: T, private val query: Query<T>) {
  val isValid: Boolean get() = Db.read { runCatching { query.matches().contains(value) }.getOrDefault(false) }
}

/** Runs [f] with the match's value while the match holds. */
suspend fun <T, R> Match<T>.withMatch(f: suspend (CoroutineScope, T) -> R): WithMatchResult<R> =
  tryWithCondition({ isValid }) { f(this, value) }

data class JoinPair<A, B, K>(val first: A, val second: B, val key: K)

class Keyed<T, K>(val query: Query<T>, val key: (T) -> K)

private fun <T> safeMatches(query: Query<T>): List<T> = Db.read { runCatching { query.matches() }.getOrDefault(emptyList()) }

/** The match lists of [query], one at each change that alters them. */
fun <T> Query<T>.asFlow(): Flow<List<T>> = flow {
  Db.version.collect { emit(safeMatches(this@asFlow)) }
}.distinctUntilChanged()

fun <E : Entity> each(kClass: KClass<E>): Query<E> = Query { byEntityType(kClass).filter { it.exists() } }

fun <E : Entity> each(type: EntityType<E>): Query<E> = each(type.entityClass)

inline fun <reified E : Entity> each(): Query<E> = each(E::class)

fun <T> query(f: () -> T): Query<T> = Query { listOf(f()) }

fun <T> queryOf(value: T): Query<T> = Query { listOf(value) }

@JvmName("filterQuery")
fun <T> filter(query: Query<T>, predicate: (T) -> Boolean): Query<T> = query.filter(predicate)

fun <T> Query<T>.filter(predicate: (T) -> Boolean): Query<T> = Query { matches().filter(predicate) }

fun <T, R> Query<T>.map(f: (T) -> R): Query<R> = Query { matches().map(f) }

fun <T, R : Any> Query<T>.mapNotNull(f: (T) -> R?): Query<R> = Query { matches().mapNotNull(f) }

fun <E : Entity, V> Query<V>.lookup(prop: KProperty1<E, V>): Query<E> = Query { matches().flatMap { dbLookup(prop, it) } }

fun <T, K> Query<T>.on(key: (T) -> K): Keyed<T, K> = Keyed(this, key)

fun <A, B, K> Keyed<A, K>.join(other: Keyed<B, K>): Query<JoinPair<A, B, K>> = Query {
  val right = other.query.matches().groupBy(other.key)
  query.matches().flatMap { a -> val k = key(a); right[k].orEmpty().map { b -> JoinPair(a, b, k) } }
}

/** Calls [f] with each new match as it appears. */
suspend fun <T> Query<T>.collect(f: suspend (T) -> Unit) {
  val seen = HashSet<T>()
  asFlow().collect { matches ->
    seen.retainAll(matches.toSet())
    for (m in matches) if (seen.add(m)) f(m)
  }
}

/** Each match as it appears, to be used while it holds. */
fun <T> Query<T>.matchesFlow(): Flow<Match<T>> = flow {
  collect { emit(Match(it, this@matchesFlow)) }
}

suspend fun <T> Query<T>.first(): T = asFlow().first { it.isNotEmpty() }.first()

/** Runs one coroutine per match while it holds, cancelling it when the match goes. */
suspend fun <T> Query<T>.launchOnEach(f: suspend CoroutineScope.(T) -> Unit): Unit = coroutineScope {
  val jobs = HashMap<T, Job>()
  asFlow().collect { matches ->
    val now = matches.toSet()
    jobs.keys.filter { it !in now }.forEach { jobs.remove(it)?.cancel() }
    for (m in matches) {
      if (m !in jobs) jobs[m] = launch { f(m) }
    }
  }
}
