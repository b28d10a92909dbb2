/*
 * Posts an ongoing, high-priority notification whose tap starts ManagerService, and removes that
 * notification when the app's task is removed or the service is destroyed. onStartCommand reads an
 * icon name from the intent, creates the channel on Android O and later, turns the name into a
 * resource id, and posts the notification. One fixed id lets onTaskRemoved and onDestroy cancel
 * the notification that was posted.
 */
package com.velsavio.logcatlogger.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.velsavio.logcatlogger.R

class LoggerService : Service() {
  private val notificationManager by lazy {
    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  }

  override fun onBind(intent: Intent): IBinder? {
    return null
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Sticky restarts pass no intent.
    if (intent == null) return super.onStartCommand(intent, flags, startId)
    // Callers must put APP_ICON in the intent, because a missing extra makes !! throw.
    val appIcon = intent.getStringExtra(APP_ICON)!!

    setupChannel(CHANNEL_ID, CHANNEL_NAME)
    displayNotification(iconFromString(appIcon))
    return super.onStartCommand(intent, flags, startId)
  }

  override fun onTaskRemoved(rootIntent: Intent) {
    super.onTaskRemoved(rootIntent)
    notificationManager.cancel(NOTIFICATION_ID)
    stopSelf()
  }

  override fun onDestroy() {
    notificationManager.cancel(NOTIFICATION_ID)
    super.onDestroy()
  }

  private fun displayNotification(applicationIcon: Int) =
      notificationManager.notify(
          NOTIFICATION_ID,
          notification(applicationIcon).build()
      )

  // Looks the icon up as a drawable, then as a mipmap, falling back to the default icon.
  private fun iconFromString(value: String): Int {
    if (value.isEmpty()) return R.drawable.default_icon
    // getIdentifier returns 0 when no resource matches, so the first positive id wins. For
    // example, a name found only as a mipmap gives 0 for the drawable and gives the mipmap id.
    return listOf(
        resources.getIdentifier(value, "drawable", applicationContext.packageName),
        resources.getIdentifier(value, "mipmap", applicationContext.packageName)
    ).firstOrNull { it > 0 } ?: R.drawable.default_icon
  }

  private fun setupChannel(
    channelId: String,
    channelName: String
  ) {
    // Channels exist only from API 26 on. Below that, the builder's priority applies instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel =
        NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)

      // Configure the notification channel.
      notificationManager.createNotificationChannel(channel)
    }
  }

  private fun notification(applicationIcon: Int): NotificationCompat.Builder {
    val start = Intent(this, ManagerService::class.java)
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every repost.
    // setOnlyAlertOnce keeps updates from alerting again.
    return NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentIntent(
            PendingIntent.getService(
                this,
                0,
                start,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        .setSmallIcon(applicationIcon)
        .setContentTitle("Tap to send debug report")
        .setOnlyAlertOnce(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setOngoing(true)
  }

  companion object {
    /**
     * The same id is used by notify and by both cancel calls.
     */
    const val NOTIFICATION_ID = 1019
    const val CHANNEL_NAME = "Logger"
    const val CHANNEL_ID = "com.logger.push"
    const val APP_ICON = "com.logger.app_icon"
  }
}
