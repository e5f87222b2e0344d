/*
 * Contributes one WarmupRunTaskLauncher entity with no properties set, alongside private helpers
 * for reading settings.
 */
package fleet.workspace.run.impl.warmup

import fleet.kernel.plugins.ContributionScope
import fleet.util.parseParameters

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

fun ContributionScope.warmupExtensions() {
    new(WarmupRunTaskLauncher::class) { }
}

private fun JsonElement.asString(): String =
    (this as? JsonPrimitive)?.contentOrNull.orEmpty()

// Reads a system property, falling back to a matching -D option in SPACE_IDE_VM_OPTIONS
private fun warmupProperty(name: String): String? {
    // A system property that is set takes precedence. Otherwise the first entry in
    // SPACE_IDE_VM_OPTIONS that starts with -D followed by the name and = supplies the value, so
    // for name foo an entry -Dfoo=bar yields bar. The result is null when neither source has the
    // setting.
    return System.getProperty(name)
        ?: System.getenv("SPACE_IDE_VM_OPTIONS")?.let { property ->
            val prefix = "-D$name="
            parseParameters(property, false).firstNotNullOfOrNull { param ->
                if (param.startsWith(prefix)) param.removePrefix(prefix) else null
            }
        }
}
