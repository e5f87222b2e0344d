/*
 * Exposes watchSnapshotBasedConfigs as a suspending function object that takes no arguments.
 */
package fleet.workspace.run.impl

private object WatchSnapshotBasedConfigsReference : suspend () -> Unit {
  override suspend fun invoke() {
    watchSnapshotBasedConfigs()
  }
}
