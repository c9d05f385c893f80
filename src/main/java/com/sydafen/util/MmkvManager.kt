/*
 * Keeps settings in two MMKV stores looked up on every access: OPTIONS for options set from JS and
 * the SOCKS port, SERVERS for the selected server link, so clearing options leaves the selection
 * alone.
 */
package com.sydafen.util

import android.content.Context
import com.facebook.react.bridge.ReadableArray
import com.tencent.mmkv.MMKV

// MMKV is initialized by SydaFenModule.initialize().
object MmkvManager {
  private val options get() = MMKV.mmkvWithID("OPTIONS")
  private val servers get() = MMKV.mmkvWithID("SERVERS")

  fun saveOption(context: Context, key: String, value: String) = options.encode(key, value)
  fun saveOption(context: Context, key: String, value: Boolean) = options.encode(key, value)
  fun saveOption(context: Context, key: String, value: Int) = options.encode(key, value)
  /**
   * Arrays are stored as a set of each item's text, so [1, 1, 2] becomes {"1", "2"} and order is
   * lost.
   */
  fun saveOption(context: Context, key: String, value: ReadableArray) =
    options.encode(key, value.toArrayList().map { "$it" }.toSet())

  fun clearOptions(context: Context) = options.clearAll()

  fun socks5Port() = options.decodeInt("socks5Port", 10808)

  // The selected server is kept as its share link.
  fun selectServer(link: String) = servers.encode("selected", link)

  fun selectedServer() = servers.decodeString("selected")
}
