/*
 * Contributes a new attacher entity with the given attacher and a priority that defaults to 0.
 */
@file:JvmName("OutputAttacherKt")

package fleet.workspace.run.impl

import fleet.kernel.plugins.ContributionScope

fun ContributionScope.outputAttacher(attacher: OutputAttacher, priority: Int = 0) {
  new(OutputAttacherEntity::class) {
    this.priority = priority
    this.attacher = attacher
  }
}
