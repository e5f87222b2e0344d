// Part of the host stand-in: smart-mode problems, entities that hold what their caller gives them.
package fleet.plugins.smartMode.common

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.HostId
import fleet.kernel.SharedChangeScope
import fleet.kernel.SharedEntity
import fleet.util.openmap.SerializableKey
import fleet.util.openmap.SerializableOpenMap

object SmartModeProblemDomain

enum class SmartModeProblemSeverity { Error }

interface SmartModeProblemEntity : SharedEntity {
  var problemId: String
  var details: String?
  var severity: SmartModeProblemSeverity
  var data: SerializableOpenMap<SmartModeProblemDomain>
}

/** Sets the problem [problemId], making its entity when there is none. */
fun SharedChangeScope.createOrUpdateSmartModeProblemEntity(
  problemId: String,
  details: String?,
  severity: SmartModeProblemSeverity,
  data: SerializableOpenMap<SmartModeProblemDomain>,
): SmartModeProblemEntity {
  val entity = byEntityType(SmartModeProblemEntity::class).firstOrNull { it.problemId == problemId }
               ?: new(SmartModeProblemEntity::class) { this.problemId = problemId }
  entity.details = details
  entity.severity = severity
  entity.data = data
  return entity
}

val HostKey = SerializableKey<HostId, SmartModeProblemDomain>("host")
val TitleKey = SerializableKey<String, SmartModeProblemDomain>("title")
val DescriptorKey = SerializableKey<String, SmartModeProblemDomain>("descriptor")
val ExtendedTitleKey = SerializableKey<String, SmartModeProblemDomain>("extendedTitle")
val RestartRequiredRootTagKey = SerializableKey<String, SmartModeProblemDomain>("restartRequiredRootTag")
val StopRequestedRootTagKey = SerializableKey<String, SmartModeProblemDomain>("stopRequestedRootTag")

val emptyProblemData: SerializableOpenMap<SmartModeProblemDomain> = SerializableOpenMap.empty()

fun SerializableOpenMap<SmartModeProblemDomain>.withHost(host: HostId) = assoc(HostKey, host)
fun SerializableOpenMap<SmartModeProblemDomain>.withTitle(title: String) = assoc(TitleKey, title)
fun SerializableOpenMap<SmartModeProblemDomain>.withDescriptor(descriptor: String) = assoc(DescriptorKey, descriptor)
fun SerializableOpenMap<SmartModeProblemDomain>.withExtendedTitle(title: String) = assoc(ExtendedTitleKey, title)
fun SerializableOpenMap<SmartModeProblemDomain>.withRestartRequiredRootTag(tag: String) = assoc(RestartRequiredRootTagKey, tag)
fun SerializableOpenMap<SmartModeProblemDomain>.withStopRequestedRootTag(tag: String) = assoc(StopRequestedRootTagKey, tag)
