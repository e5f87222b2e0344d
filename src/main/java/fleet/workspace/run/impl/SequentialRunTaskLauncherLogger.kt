/*
 * Logger for the sequential run launching code, created lazily on first use.
 */
package fleet.workspace.run.impl

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal val logger: KLogger by lazy(LazyThreadSafetyMode.PUBLICATION) {
  KLoggers.logger()
}
