package fleet.workspace.run.impl.ssh

import fleet.api.Socket
import fleet.common.run.impl.ssh.SshAgentForwardingEntity
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.rpc.core.Blob

import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * For each SSH agent forwarding, listens on a Unix domain socket of this machine while the forwarding
 * lives; its RemoteUnixSocketEntity holds the path and a channel of the accepted connections.
 */
internal fun ContributionScope.createRemoteUnixSocketWorker(pluginScope: PluginScope) = worker {
  each(SshAgentForwardingEntity::class).launchOnEach { forwarding ->
    // A new directory, readable by this user only, makes the path unique.
    val path = Files.createTempDirectory("ssh-agent").resolve("agent.sock")
    val sockets = Channel<Socket<Blob>>(Channel.UNLIMITED)
    ServerSocketChannel.open(StandardProtocolFamily.UNIX).use { server ->
      server.bind(UnixDomainSocketAddress.of(path))
      change {
        new(RemoteUnixSocketEntity::class) {
          socket = sockets
          remotePath = path.toString()
          parent = forwarding
        }
      }
      try {
        while (true) {
          val connection = runInterruptible(Dispatchers.IO) { server.accept() }
          sockets.send(connection.toSocket(pluginScope))
        }
      }
      catch (e: ClosedChannelException) {
        // The wait for a connection was interrupted because the forwarding is gone.
        throw CancellationException("SSH agent forwarding on $path has ended", e)
      }
      finally {
        sockets.close()
        Files.deleteIfExists(path)
        Files.deleteIfExists(path.parent)
      }
    }
  }
}

// The connection's bytes arrive on the socket's incoming channel; what is sent to its outgoing
// channel is written to the connection, which closes once both directions have ended.
private fun SocketChannel.toSocket(pluginScope: PluginScope): Socket<Blob> {
  val incoming = Channel<Blob>(Channel.BUFFERED)
  val outgoing = Channel<Blob>(Channel.BUFFERED)
  pluginScope.launch(Dispatchers.IO) {
    use {
      coroutineScope {
        launch {
          val buffer = ByteBuffer.allocate(8192)
          while (read(buffer.clear()) >= 0) {
            incoming.send(Blob(buffer.array().copyOf(buffer.position())))
          }
          incoming.close()
        }
        for (blob in outgoing) {
          val bytes = ByteBuffer.wrap(blob.bytes)
          while (bytes.hasRemaining()) write(bytes)
        }
        shutdownOutput()
      }
    }
  }
  return Socket(incoming, outgoing)
}
