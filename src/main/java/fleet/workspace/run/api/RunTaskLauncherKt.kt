/*
 * Holds a shared TaskType constant; JvmName sets the Java class name of this file to
 * RunTaskLauncherKt.
 */
@file:JvmName("RunTaskLauncherKt")

package fleet.workspace.run.api

import fleet.protocol.run.TaskType

val ALL_RUN_CONFIGURATIONS = TaskType("all")
