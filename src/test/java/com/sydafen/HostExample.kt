/*
 * Plays the React Native host under Robolectric and walks the module through one session, printing
 * instead of asserting: OpenConnect login, V2Ray options and link, VPN consent, core start, status
 * request and stop.
 */
package com.sydafen

import aaa.acbackend.api.GrantPermissionsActivity
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import libv2ray.V2RayCore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.util.Base64

// The host's part, as React Native does it: a context with an event emitter, the module from SydaFenPackage,
// initialize() and a resumed activity.
class Host {
  val app: Application = RuntimeEnvironment.getApplication()
  val events = mutableListOf<Pair<String, Any?>>()
  val context = ReactApplicationContext(app)
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val module = SydaFenPackage().createNativeModules(context).single() as SydaFenModule

  init {
    // Registered first: getJSModule in this bridge throws for a type not yet registered, so any
    // emit needs it in place.
    context.registerJSModule(RCTDeviceEventEmitter::class.java, RCTDeviceEventEmitter { name, data ->
      println("event $name $data")
      events += name to data
    })
    // onHostResume reaches only listeners added so far, so initialize must run first.
    module.initialize()
    context.onHostResume(activity)
  }

  // The module starts OpenConnect and V2Ray on threads of their own.
  fun await(done: () -> Boolean) {
    // Polls every 10 ms for at most 5 s and returns either way; the caller's assertion is what
    // fails on a timeout.
    val end = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < end) Thread.sleep(10)
  }

  fun nextStartedActivity(): Intent {
    await { shadowOf(app).peekNextStartedActivity() != null }
    return shadowOf(app).nextStartedActivity
  }

  fun launch(intent: Intent) = Robolectric.buildActivity(GrantPermissionsActivity::class.java, intent).create()

  /**
   * Runs queued main-looper work, where broadcast receivers get their messages.
   */
  fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val host = Host()
    val module = host.module
    module.multiply(6.0, 7.0) { println("multiply: $it") }

    val servers = """{"s":["vpn1.example.com","vpn2.example.com"]}"""
    // type 1 with a JSON server list selects OpenConnect; the started intent carries the plain
    // username in place of the masked one.
    module.setConfig(JavaOnlyMap("type" to 1, "server" to servers, "username" to "****", "password" to "secret"), "alice", "")
    val start = host.nextStartedActivity()
    println("started ${start.component?.shortClassName} as ${start.getStringExtra("username")}")
    host.launch(start)

    module.setOptions(JavaOnlyMap("socks5Port" to 1080, "Mode" to "global"))
    val link = """{"add":"v2.example.com","port":443,"id":"27848739-7e62-4138-9fd3-098a63964b6b","ps":"example"}"""
    module.setV2rayConfig("vmess://" + Base64.getEncoder().encodeToString(link.toByteArray()), null)
    // A non-null prepare result means consent is still needed, so startV2Ray asks for it with
    // request code 100.
    ShadowVpnService.setPrepareResult(Intent())
    module.startV2Ray()
    println("consent asked: ${shadowOf(host.activity).nextStartedActivityForResult.requestCode}")
    ShadowVpnService.setPrepareResult(null)
    // Delivering RESULT_OK for code 100, with consent now given, lets the module start the core on
    // its own thread.
    host.context.onActivityResult(host.activity, 100, Activity.RESULT_OK, null)
    host.await { V2RayCore.isRunning }
    println("V2Ray core runs ${V2RayCore.config}")

    module.requestStatus()
    host.idle()
    module.stopVPN()
    host.idle()
    println("V2Ray core runs: ${V2RayCore.isRunning}")
  }
}
