// Part of the host stand-in: loggers that write warnings and errors to stderr, debug only when asked.
package fleet.util.logging

import kotlin.reflect.KClass

class KLogger(val name: String) {
  @get:JvmName("debugEnabled")
  val isDebugEnabled: Boolean get() = System.getProperty("fleet.debug") != null
  @get:JvmName("warnEnabled")
  val isWarnEnabled: Boolean get() = true

  fun isDebugEnabled(): Boolean = isDebugEnabled
  fun isWarnEnabled(): Boolean = true

  fun debug(message: String) {
    if (isDebugEnabled) System.err.println("DEBUG $name: $message")
  }

  fun debug(message: () -> Any?) {
    if (isDebugEnabled) debug(message().toString())
  }

  fun warn(message: () -> Any?) = System.err.println("WARN $name: ${message()}")

  fun warn(t: Throwable?, message: String) = System.err.println("WARN $name: $message${t?.let { ": $it" } ?: ""}")

  fun warn(t: Throwable?, message: () -> Any?) = warn(t, message().toString())

  fun error(t: Throwable?, message: () -> Any?) = System.err.println("ERROR $name: ${message()}${t?.let { ": $it" } ?: ""}")
}

object KLoggers {
  fun logger(name: String): KLogger = KLogger(name)
  fun logger(kClass: KClass<*>): KLogger = KLogger(kClass.java.name)
  fun logger(f: () -> Unit): KLogger = KLogger(loggerNameFromSource(f))
  fun logger(): KLogger = KLogger(Throwable().stackTrace[1].className.substringBefore('$'))
}

fun loggerNameFromSource(f: () -> Unit): String = f.javaClass.name.substringBefore('$')
