// Part of the host stand-in: plug-ins, their contribution scopes and their workers.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.exists
import fleet.kernel.change
import fleet.kernel.changeNow
import fleet.kernel.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION) annotation class ContributionPoint

interface Plugin<T> {
  interface Key<T>

  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope): T
}

/** The scope a loaded plug-in's coroutines run in. */
class PluginScope(override val coroutineContext: CoroutineContext) : CoroutineScope {
  fun changeAsync(f: ChangeScope.() -> Unit): Job = launch { change(f) }
}

/** What a plug-in contributes while it loads: entities, registrations and workers. */
class ContributionScope(val contributorScope: PluginScope) : ChangeScope() {
  /** Entity types given as objects; registering one is all the host needs here. */
  val registered = ArrayList<Any>()

  fun register(type: Any) {
    registered += type
  }

  override fun <E : Entity> new(kClass: kotlin.reflect.KClass<E>, init: E.() -> Unit): E = changeNow { new(kClass, init) }

  override fun <E : Entity> new(type: EntityType<E>, init: E.() -> Unit): E = new(type.entityClass, init)
}

private val pluginScopes = HashMap<Plugin.Key<*>, PluginScope>()

/** Loads [plugin] in its own scope, as the host does, and gives that scope. */
fun <T> loadPlugin(plugin: Plugin<T>, scope: CoroutineScope): PluginScope {
  val pluginScope = PluginScope(scope.coroutineContext + kotlinx.coroutines.SupervisorJob(scope.coroutineContext[Job]))
  synchronized(pluginScopes) { pluginScopes[plugin.key] = pluginScope }
  with(plugin) { ContributionScope(pluginScope).load(pluginScope) }
  return pluginScope
}

fun findPluginScope(key: Plugin.Key<*>): PluginScope = synchronized(pluginScopes) { pluginScopes[key] } ?: error("Plugin $key is not loaded")

fun ContributionScope.worker(f: suspend () -> Unit): Job = contributorScope.launch { f() }

/** Runs [f] once this entity is deleted. */
fun Entity.onDispose(scope: CoroutineScope, f: () -> Unit) {
  scope.launch {
    try {
      waitFor { !exists() }
    }
    finally {
      f()
    }
  }
}
