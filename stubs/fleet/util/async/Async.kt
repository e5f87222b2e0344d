// Part of the host stand-in: coroutine helpers.
package fleet.util.async

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.supervisorScope
import kotlin.coroutines.cancellation.CancellationException

/** Runs [f] and gives its result or its failure; cancellation passes through. */
inline fun <T> catching(f: () -> T): Result<T> =
  try {
    Result.success(f())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }

/** Runs [f] with a supervisor scope in which one child's failure does not cancel the others. */
suspend fun <T> withSupervisor(f: suspend CoroutineScope.(CoroutineScope) -> T): T = supervisorScope { f(this) }
