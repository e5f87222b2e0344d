/*
 * Exposes watchRecentsWithoutConfig as a suspending function object that takes no arguments.
 */
package fleet.workspace.run.impl

private object WatchRecentsWithoutConfigReference : suspend () -> Unit {
  override suspend fun invoke() {
    watchRecentsWithoutConfig()
  }
}
