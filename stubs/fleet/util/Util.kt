// Part of the host stand-in: small utilities.
package fleet.util

import java.util.concurrent.atomic.AtomicReference

class AtomicRef<T>(value: T) : AtomicReference<T>(value)

fun AtomicRef<Long>.incrementAndGet(): Long = updateAndGet { it + 1 }

fun String.capitalizeLocaleAgnostic(): String = replaceFirstChar { it.titlecase(java.util.Locale.ROOT) }

/** Splits a command line into its parameters at blanks outside quotes; the quotes stay when [keepQuotes]. */
fun parseParameters(line: String, keepQuotes: Boolean): List<String> {
  val result = ArrayList<String>()
  val current = StringBuilder()
  var quote: Char? = null
  var inParameter = false
  for (c in line) {
    when {
      quote != null && c == quote -> { quote = null; if (keepQuotes) current.append(c) }
      quote == null && (c == '"' || c == '\'') -> { quote = c; inParameter = true; if (keepQuotes) current.append(c) }
      quote == null && c.isWhitespace() -> {
        if (inParameter) result.add(current.toString())
        current.clear()
        inParameter = false
      }
      else -> { current.append(c); inParameter = true }
    }
  }
  if (inParameter) result.add(current.toString())
  return result
}

/** Runs [f] outside the caller's causality chain; here there is none to leave. */
inline fun <T> withoutCausality(f: () -> T): T = f()
