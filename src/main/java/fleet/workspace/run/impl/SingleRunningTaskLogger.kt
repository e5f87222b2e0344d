/*
 * Supplies the logger for the SingleRunningTask class, asking KLoggers for it on every call.
 */
package fleet.workspace.run.impl

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

val singleRunningTaskLogger: () -> KLogger = { KLoggers.logger(SingleRunningTask::class) }
