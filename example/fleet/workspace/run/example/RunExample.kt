package fleet.workspace.run.example

import fleet.common.run.api.AttachApiRemoteApiDescriptorImpl
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.api.StdinCommand
import fleet.common.run.api.TerminalCommand
import fleet.common.user.UserEntity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.protocol.run.RunTask
import fleet.workspace.run.impl.RunWorkspacePlugin
import fleet.workspace.topology.startWorkspaceHost
import fleet.workspace.topology.workspaceService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.io.File
import kotlin.system.exitProcess

/**
 * Does the host's part for one run: starts the stand-in host with this machine as the workspace host, loads the
 * plug-in, requests a run of the task in the JSON file named by the first argument, prints its output as it
 * arrives and exits 0 when the run ends SUCCEED, 1 otherwise.
 */
fun main(args: Array<String>) {
  val file = args.singleOrNull() ?: run {
    System.err.println("usage: RunExample <task.json>")
    exitProcess(2)
  }
  val runTask = Json { ignoreUnknownKeys = true }.decodeFromString(RunTask.serializer(), File(file).readText())
  val status = runBlocking(Dispatchers.Default) {
    startWorkspaceHost()
    // the plug-in lives in its own scope, as under the host
    loadPlugin(RunWorkspacePlugin(), CoroutineScope(Dispatchers.Default))
    val request = change {
      newShared(RunTaskRequestEntity::class) {
        this.runTask = runTask
        requestor = newShared(UserEntity::class) {}
      }
    }
    val runNode = waitForNotNull { request.runNodeEntity ?: request.error?.let { error(it) } }
    val attachApi = workspaceService(AttachApiRemoteApiDescriptorImpl!!) ?: error("AttachApi is not registered")
    var lastOutput = System.nanoTime()
    val stdin = flow {
      System.`in`.bufferedReader().lineSequence().forEach { emit(StdinCommand("$it\n".toByteArray())) }
    }.flowOn(Dispatchers.IO)
    val printer = launch {
      attachApi.attach(runNode.uid, stdin, 0).collect { commands ->
        for (command in commands.filterIsInstance<TerminalCommand.AppendHistory>()) {
          print(command.line.chunks.joinToString("") { it.text } + if (command.line.eol) "\n" else "")
        }
        System.out.flush()
        lastOutput = System.nanoTime()
      }
    }
    waitFor { runNode.status.terminal }
    lastOutput = maxOf(lastOutput, System.nanoTime())
    // output that the process wrote just before it ended may still be on its way
    while (System.nanoTime() - lastOutput < 300_000_000) delay(50)
    printer.cancel()
    runNode.status
  }
  exitProcess(if (status == RunNodeStatus.SUCCEED) 0 else 1)
}
