/*
 * Builds a V2Ray JSON config from the selected share link, starts the core with it, then listens
 * on the service action for control messages. The receiver keeps the server parsed at start, so
 * status replies name that server even if the selection later changes.
 */
package com.sydafen.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sydafen.util.AngConfigManager
import com.sydafen.util.MessageUtil
import com.sydafen.util.MmkvManager
import libv2ray.V2RayCore
import org.json.JSONObject

object V2RayServiceManager {
  // Starts the core with the selected server; while it runs, message 1 is answered with a status and 4 stops it.
  fun startV2Ray(context: Context) {
    // No link saved, or one that doesn't parse, starts nothing and registers no receiver.
    val server = MmkvManager.selectedServer()?.let { AngConfigManager.parse(it) } ?: return
    val target = mapOf("address" to server.address, "port" to server.port)
    val user = mutableMapOf<String, Any>("id" to server.id)
    if (server.protocol == "vless") user["encryption"] = "none"
    // Trojan puts the server under servers with the id as password; vmess and vless put it under
    // vnext with one user.
    val settings =
      if (server.protocol == "trojan") mapOf("servers" to listOf(target + ("password" to server.id)))
      else mapOf("vnext" to listOf(target + ("users" to listOf(user))))
    val inbound = mapOf("listen" to "127.0.0.1", "port" to MmkvManager.socks5Port(), "protocol" to "socks")
    val outbound = mapOf("protocol" to server.protocol, "settings" to settings)
    V2RayCore.start(JSONObject(mapOf("inbounds" to listOf(inbound), "outbounds" to listOf(outbound))).toString())

    val app = context.applicationContext
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context?, intent: Intent?) {
        when (intent?.getIntExtra("key", -1)) {
          1 -> MessageUtil.sendMsg2UI(app, 1, "running ${server.remarks}")
          4 -> {
            V2RayCore.stop()
            app.unregisterReceiver(this)
          }
        }
      }
    }
    MessageUtil.register(app, receiver, MessageUtil.ACTION_SERVICE)
  }
}
