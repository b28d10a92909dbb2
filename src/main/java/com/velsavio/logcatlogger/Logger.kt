package com.velsavio.logcatlogger

import android.content.Context
import android.content.Intent

/**
 * Reads the app's log and sends it on as a debug report.
 */
object Logger {
  fun interceptLogs(context: Context) {
    // -d dumps the buffered log and exits, so readText returns instead of waiting on a live
    // stream.
    val log = Runtime.getRuntime().exec(arrayOf("logcat", "-d")).inputStream
        .bufferedReader().use { it.readText() }
    val report = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, log)
    // The flag lets a non-Activity context, such as a service, start the chooser.
    context.startActivity(
        Intent.createChooser(report, "Send debug report").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
  }
}
