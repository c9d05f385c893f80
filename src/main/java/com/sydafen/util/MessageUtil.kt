package com.sydafen.util

import android.content.Context
import android.content.Intent

object MessageUtil {
  const val ACTION_SERVICE = "com.aaa.bhvpn.action.service"
  const val ACTION_ACTIVITY = "com.aaa.bhvpn.action.activity"

  fun sendMsg2Service(context: Context, what: Int, content: String) = send(context, ACTION_SERVICE, what, content)

  fun sendMsg2UI(context: Context, what: Int, content: String) = send(context, ACTION_ACTIVITY, what, content)

  private fun send(context: Context, action: String, what: Int, content: String) {
    context.sendBroadcast(
      Intent(action).setPackage(context.packageName).putExtra("key", what).putExtra("content", content)
    )
  }
}
