/*
 * Lambda that fetches a KLogger for AttachApiImpl through KLoggers on each call.
 */
package fleet.workspace.run.impl

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal val RunLoggerProvider: () -> KLogger = {
  KLoggers.logger(AttachApiImpl::class)
}
