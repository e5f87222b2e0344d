package fleet.workspace.run.api

import fleet.api.exec.ExecApiProcess

import kotlinx.coroutines.channels.Channel

/**
 * Output of a process run in a pseudo terminal. Chunks sent to [input] go to the process's stdin;
 * a null chunk ends it.
 */
interface PtyOutputEntity : TerminalOutputEntity {
  var execApiProcess: ExecApiProcess

  var input: Channel<ByteArray?>

  var initialDisplayWidth: Int?

  var initialDisplayHeight: Int?
}
