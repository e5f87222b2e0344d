package fleet.workspace.run.api

import fleet.protocol.run.AlacrittyProcess

/**
 * Output of a process run in an Alacritty terminal.
 */
interface AlacrittyOutputEntity : TerminalOutputEntity {
  var process: AlacrittyProcess
}
