/*
 * Passes small messages, an int key plus text, between the V2Ray side and the UI side as
 * broadcasts kept inside the app's package. The service action carries commands to the V2Ray side
 * and the activity action carries messages for the UI side.
 */
package com.sydafen.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

object MessageUtil {
  const val ACTION_SERVICE = "com.aaa.bhvpn.action.service"
  const val ACTION_ACTIVITY = "com.aaa.bhvpn.action.activity"

  fun sendMsg2Service(context: Context, what: Int, content: String) = send(context, ACTION_SERVICE, what, content)

  fun sendMsg2UI(context: Context, what: Int, content: String) = send(context, ACTION_ACTIVITY, what, content)

  // Receives the app's own messages on action; from API 33 the receiver is registered as not exported.
  fun register(context: Context, receiver: BroadcastReceiver, action: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
    } else {
      context.registerReceiver(receiver, IntentFilter(action))
    }
  }

  private fun send(context: Context, action: String, what: Int, content: String) {
    // setPackage keeps the broadcast within this app, which is also what lets a not-exported
    // receiver still get it.
    context.sendBroadcast(
      Intent(action).setPackage(context.packageName).putExtra("key", what).putExtra("content", content)
    )
  }
}
