// Stand-in for MMKV, a native key-value store: each MMKV id keeps its values in the Context's SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

/**
 * Every encode commits to disk synchronously before returning, whereas real MMKV writes into
 * memory-mapped files from native code.
 */
class MMKV private constructor(private val prefs: SharedPreferences) {
  companion object {
    private lateinit var context: Context

    @JvmStatic
    fun initialize(context: Context) {
      this.context = context.applicationContext
    }

    @JvmStatic
    fun mmkvWithID(id: String) = MMKV(context.getSharedPreferences(id, Context.MODE_PRIVATE))
  }

  fun encode(key: String, value: String?) = prefs.edit().putString(key, value).commit()
  fun encode(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).commit()
  fun encode(key: String, value: Int) = prefs.edit().putInt(key, value).commit()
  fun encode(key: String, value: Set<String>?) = prefs.edit().putStringSet(key, value).commit()
  fun decodeString(key: String): String? = prefs.getString(key, null)
  fun decodeInt(key: String, defaultValue: Int) = prefs.getInt(key, defaultValue)
  fun clearAll() = prefs.edit().clear().commit()
}
