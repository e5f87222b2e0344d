// Part of the host stand-in: bytes on the wire and RPC failures (there is no RPC wire here).
package fleet.rpc.core

class Blob(val bytes: ByteArray)

class RpcFailure(val text: String)

fun RpcFailure.message(): String = text

class RpcException(val failure: RpcFailure) : RuntimeException(failure.text)
