// Stand-in for React Native's bridge (com.facebook.react.bridge): the members that SydaFenModule and its host call,
// with the host's part (resume, pause, destroy, JS modules) done by plain calls in place of the JS engine.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle

interface NativeModule {
  fun getName(): String
  fun initialize()
  fun invalidate() {}
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  override fun initialize() {}
}

annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)

interface JavaScriptModule

interface ActivityEventListener {
  fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?)
  fun onNewIntent(intent: Intent?)
}

interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}

/**
 * Only resolve; React Native's Promise also declares reject methods.
 */
fun interface Promise {
  fun resolve(value: Any?)
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val activityListeners = mutableListOf<ActivityEventListener>()
  private val lifecycleListeners = mutableListOf<LifecycleEventListener>()
  private val jsModules = mutableMapOf<Class<*>, JavaScriptModule>()
  var currentActivity: Activity? = null
    private set

  fun addActivityEventListener(listener: ActivityEventListener) = activityListeners.add(listener)
  /**
   * Only adds; React Native's ReactContext also calls onHostResume at once on a listener added
   * while the host is resumed.
   */
  fun addLifecycleEventListener(listener: LifecycleEventListener) = lifecycleListeners.add(listener)
  fun removeActivityEventListener(listener: ActivityEventListener) = activityListeners.remove(listener)
  fun removeLifecycleEventListener(listener: LifecycleEventListener) = lifecycleListeners.remove(listener)
  fun <T : JavaScriptModule> registerJSModule(type: Class<T>, module: T) = jsModules.put(type, module)
  fun <T : JavaScriptModule> getJSModule(type: Class<T>): T = type.cast(jsModules[type])!!

  fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) =
    currentActivity!!.startActivityForResult(intent, requestCode, options)

  fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) =
    activityListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

  fun onHostResume(activity: Activity?) {
    currentActivity = activity
    lifecycleListeners.forEach { it.onHostResume() }
  }

  fun onHostPause() = lifecycleListeners.forEach { it.onHostPause() }
  /**
   * Leaves currentActivity set; React Native's ReactContext clears it on destroy.
   */
  fun onHostDestroy() = lifecycleListeners.forEach { it.onHostDestroy() }
}

class ReactApplicationContext(context: Context) : ReactContext(context)

interface ReadableArray {
  fun toArrayList(): ArrayList<Any?>
}

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun getString(name: String): String?
  fun getBoolean(name: String): Boolean
  fun getInt(name: String): Int
  fun getArray(name: String): ReadableArray?
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)
}

class JavaOnlyArray(vararg val items: Any?) : ReadableArray {
  override fun toArrayList() = arrayListOf(*items)
}

class JavaOnlyMap(vararg pairs: Pair<String, Any?>) : HashMap<String, Any?>(mapOf(*pairs)), WritableMap {
  override fun hasKey(name: String) = containsKey(name)
  override fun getString(name: String) = get(name) as String?
  override fun getBoolean(name: String) = get(name) as Boolean
  override fun getInt(name: String) = (get(name) as Number).toInt()
  override fun getArray(name: String) = get(name) as ReadableArray?
  override fun putString(key: String, value: String?) {
    put(key, value)
  }
}

object Arguments {
  /**
   * createMap gives a JavaOnlyMap here; React Native's Arguments.createMap gives a
   * WritableNativeMap.
   */
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()
}
