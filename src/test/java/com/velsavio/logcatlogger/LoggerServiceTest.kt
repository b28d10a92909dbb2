/*
 * Tests LoggerService under Robolectric through its notification, its tap action and its removal.
 * Starting the service with an icon name posts an ongoing notification on the "com.logger.push"
 * channel; names that match no resource fall back to default_icon. Tapping the notification starts
 * ManagerService, which sends the text of the file named by LOGCAT_BUFFER through a chooser.
 * Removing the task or destroying the service clears the notification.
 */
package com.velsavio.logcatlogger

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.velsavio.logcatlogger.service.LoggerService
import com.velsavio.logcatlogger.service.ManagerService
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoggerServiceTest {
  private val context = RuntimeEnvironment.getApplication()
  private val manager = context.getSystemService(NotificationManager::class.java)!!

  /**
   * Each call builds and creates a fresh service, then delivers one start command with flags 0 and
   * start id 1.
   */
  private fun start(intent: Intent) =
      Robolectric.buildService(LoggerService::class.java, intent).create().startCommand(0, 1)

  private fun start(icon: String) = start(Intent().putExtra(LoggerService.APP_ICON, icon))

  /**
   * Returns null once the notification is cancelled, which removesNotification relies on.
   */
  private fun posted() = shadowOf(manager).getNotification(LoggerService.NOTIFICATION_ID)

  /**
   * getIdentifier yields 0 when no resource of that name and type exists.
   */
  private fun id(name: String, type: String) =
      context.resources.getIdentifier(name, type, context.packageName)

  @Test fun showsNotificationWithNamedIcon() {
    // The name is looked up as a drawable first, then as a mipmap.
    for ((name, icon) in listOf(
        "host_icon" to id("host_icon", "drawable"), "host_launcher" to id("host_launcher", "mipmap"),
        "" to R.drawable.default_icon, "no_such_icon" to R.drawable.default_icon
    )) {
      start(name)
      val notification = posted()
      assertEquals("Logger", manager.getNotificationChannel("com.logger.push").name)
      assertEquals("com.logger.push", notification.channelId)
      assertEquals(icon, notification.smallIcon.resId)
      assertEquals("Tap to send debug report", notification.extras.getString(Notification.EXTRA_TITLE))
      assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    }
    // The test expects an intent with no icon extra to throw.
    assertThrows(NullPointerException::class.java) { start(Intent()) }
    // With a null intent, the command only has to return without throwing; no notification is
    // checked.
    Robolectric.buildService(LoggerService::class.java).get().onStartCommand(null, 0, 2)
  }

  @Test fun tapSendsLogAsReport() {
    // Known lines are written so the report text can be compared exactly.
    File(System.getenv("LOGCAT_BUFFER")).writeText("I/app: first\nE/app: second\n")
    start("")
    posted().contentIntent.send()
    val tap = shadowOf(context).nextStartedService
    assertEquals(ManagerService::class.java.name, tap.component!!.className)
    Robolectric.buildIntentService(ManagerService::class.java, tap).create().handleIntent()
    val chooser = shadowOf(context).nextStartedActivity
    assertTrue(chooser.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    // The chooser carries the send intent in EXTRA_INTENT.
    val report = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND, report.action)
    assertEquals("I/app: first\nE/app: second\n", report.getStringExtra(Intent.EXTRA_TEXT))
  }

  @Test fun removesNotification() {
    val service = start("").get()
    service.onTaskRemoved(Intent())
    assertNull(posted())
    assertTrue(shadowOf(service).isStoppedBySelf)
    // A second service checks that destroy() also cancels the notification.
    start("").destroy()
    assertNull(posted())
  }
}
