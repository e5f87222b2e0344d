// Part of the host stand-in: the descriptor a service API is registered and found by.
package fleet.rpc

interface RemoteApiDescriptor<T : Any>
