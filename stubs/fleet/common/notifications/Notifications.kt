// Part of the host stand-in: notifications shown to every user of the workspace.
package fleet.common.notifications

import fleet.kernel.SharedEntity

interface NotificationEntity : SharedEntity {
  /** When it was shown, in milliseconds. */
  var timestamp: Long
}

fun NotificationEntity.initSharedNotification() {
  timestamp = System.currentTimeMillis()
}

@JvmName("initSharedNotificationOf")
fun initSharedNotification(notification: NotificationEntity) = notification.initSharedNotification()
