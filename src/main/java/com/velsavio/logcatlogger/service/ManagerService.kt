/*
 * Each tap on the notification runs log interception on IntentService's worker thread, using the
 * application context.
 */
package com.velsavio.logcatlogger.service

import android.app.IntentService
import android.content.Intent

import com.velsavio.logcatlogger.Logger

class ManagerService : IntentService("logger") {
  override fun onHandleIntent(intent: Intent?) {
    Logger.interceptLogs(applicationContext)
  }
}
