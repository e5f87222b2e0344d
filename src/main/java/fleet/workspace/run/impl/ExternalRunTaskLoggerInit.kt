/*
 * Each call returns a logger whose name is derived from the source location of an empty lambda in
 * this object.
 */
package fleet.workspace.run.impl

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.loggerNameFromSource

internal object ExternalRunTaskLoggerInit : () -> KLogger {
  override fun invoke(): KLogger {
    return KLoggers.logger(loggerNameFromSource {})
  }
}
