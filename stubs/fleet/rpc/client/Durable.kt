// Part of the host stand-in: durable calls; with no connection to lose, the block just runs.
package fleet.rpc.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> durable(f: suspend CoroutineScope.() -> T): T = coroutineScope(f)
