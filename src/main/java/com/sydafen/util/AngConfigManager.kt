/*
 * parse maps one vmess, vless or trojan share link to a ServerConfig; importConfig takes the first
 * line of a text that parses. Failures give null, not exceptions.
 */
package com.sydafen.util

import android.net.Uri
import com.sydafen.dto.ServerConfig
import org.json.JSONObject

object AngConfigManager {
  // Returns the first server that a line of text gives, and selects it when select is true.
  fun importConfig(text: String, select: Boolean): ServerConfig? {
    for (line in text.lines().map { it.trim() }) {
      val server = parse(line) ?: continue
      // The trimmed link itself is saved, so selectedServer gives back text that parse can read
      // again.
      if (select) MmkvManager.selectServer(line)
      return server
    }
    return null
  }

  // vmess://<base64 JSON: add, port, id, ps>, vless:// or trojan://<id>@<host>:<port>[?…][#remarks]
  fun parse(link: String): ServerConfig? {
    return try {
      if (link.startsWith("vmess://")) {
        val json = JSONObject(Utils.decode(link.substring(8)))
        ServerConfig("vmess", json.getString("add"), json.getInt("port"), json.getString("id"), json.optString("ps"))
      } else {
        val uri = Uri.parse(link)
        // Uri.port is -1 when the link has no port, so such links give null.
        if (uri.scheme != "vless" && uri.scheme != "trojan" || uri.port < 0) null
        else ServerConfig(uri.scheme!!, uri.host!!, uri.port, uri.userInfo!!, uri.fragment ?: "")
      }
    } catch (e: Exception) {
      null
    }
  }
}
