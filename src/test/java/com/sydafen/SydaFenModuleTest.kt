/*
 * Checks SydaFenModule from the JS side through a fresh Host per test, reading results from
 * recorded events, broadcasts Robolectric saw on the service action, and the config the V2Ray core
 * stub keeps. Each test first gives consent and stops the core, since V2RayCore is a single object
 * whose config would carry over.
 */
package com.sydafen

import aaa.acbackend.api.GrantPermissionsActivity
import aaa.acbackend.core.ProfileManager
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.sydafen.util.MessageUtil
import com.sydafen.util.MmkvManager
import libv2ray.V2RayCore
import org.infradead.libopenconnect.LibOpenConnect
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SydaFenModuleTest {
  private val host = Host()
  private val module = host.module
  private val app = shadowOf(host.app)
  private val vless = "vless://uuid-2@l.example:443?security=tls#two"

  @Before
  fun consentGivenAndNoCoreRunning() {
    // A null prepare result makes VpnService.prepare report consent as already given.
    ShadowVpnService.setPrepareResult(null)
    V2RayCore.stop()
  }

  private fun vpnStates() =
    host.events.filter { it.first == "VPNSTATE" }.map { (it.second as ReadableMap).getString("status") }

  /**
   * Keys of every service-action broadcast, whoever sent it: 1 asks for status, 4 stops the core.
   */
  private fun serviceMessages() =
    app.broadcastIntents.filter { it.action == MessageUtil.ACTION_SERVICE }.map { it.getIntExtra("key", -1) }

  private fun connect(): Intent {
    val servers = """{"s":["a.example","b.example"]}"""
    // The masked username is replaced by the plain one passed beside the map; the password passes
    // unchanged.
    module.setConfig(JavaOnlyMap("type" to 1, "server" to servers, "username" to "us**", "password" to "pw"), "bob", "x")
    return host.nextStartedActivity()
  }

  private fun startV2Ray(servers: String): JSONObject {
    module.setV2rayConfig(servers, null)
    module.startV2Ray()
    host.await { V2RayCore.isRunning }
    return V2RayCore.config!!
  }

  @Test
  fun packageGivesOneInitializedModule() {
    assertEquals("SydaFen", module.getName())
    // The module's UI-action receiver exists after initialize and is gone after invalidate.
    assertTrue(app.registeredReceivers.any { it.intentFilter.hasAction(MessageUtil.ACTION_ACTIVITY) })
    module.invalidate()
    assertFalse(app.registeredReceivers.any { it.intentFilter.hasAction(MessageUtil.ACTION_ACTIVITY) })
  }

  @Test
  fun multiplyAndResetMsu() {
    var result: Any? = null
    module.multiply(6.0, 7.0) { result = it }
    assertEquals(42.0, result)
    assertTrue(module.resetMSU())
  }

  @Test
  fun consentIsAskedForAndOnlyAV2RayConfigStartsAfterIt() {
    // With consent pending, isPrepared gives false and prepareVPN asks for consent with request
    // code 100.
    ShadowVpnService.setPrepareResult(Intent())
    assertFalse(module.isPrepared())
    module.prepareVPN()
    assertEquals(100, shadowOf(host.activity).nextStartedActivityForResult.requestCode)

    ShadowVpnService.setPrepareResult(null)
    module.setV2rayConfig(vless, null)
    // setOCConfig turns the choice away from V2Ray, so prepareVPN must not start the core; the
    // sleep gives another thread time to start it.
    module.setOCConfig("oc.example", "u", "p")
    module.prepareVPN()
    Thread.sleep(200)
    assertFalse(V2RayCore.isRunning)
    module.setV2rayConfig(vless, null)
    module.prepareVPN()
    host.await { V2RayCore.isRunning }
    assertTrue(V2RayCore.isRunning)
  }

  @Test
  fun batteryPromptOrSettingsDependOnExemption() {
    val pkg = host.app.packageName
    var optimized: Any? = null
    module.isBatteryOptimizationEnabled { optimized = it }
    assertEquals(true, optimized)
    module.enableBackgroundServicesDialogue()
    val prompt = app.nextStartedActivity
    // Without an exemption, the dialogue asks for one directly, naming the app by a package: URI.
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.action)
    assertEquals("package:$pkg", prompt.dataString)
    module.openBatteryModal()
    assertTrue(prompt.filterEquals(app.nextStartedActivity))

    shadowOf(host.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(pkg, true)
    module.isBatteryOptimizationEnabled { optimized = it }
    assertEquals(false, optimized)
    module.enableBackgroundServicesDialogue()
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, app.nextStartedActivity.action)
  }

  @Test
  fun setConfigStartsOpenConnectOnOneServerWithMaskedValuesReplaced() {
    val start = connect()
    assertEquals(GrantPermissionsActivity::class.java.name, start.component!!.className)
    // Either of the two hosts may be picked.
    val profile = ProfileManager.get(start.getStringExtra("${host.app.packageName}.UUID"))
    assertTrue(profile!!.hostname in listOf("a.example", "b.example"))
    assertEquals("bob", start.getStringExtra("username"))
    assertEquals("pw", start.getStringExtra("password"))
  }

  @Test
  fun openConnectStatesReachJsOnlyWhenChosenAndResumed() {
    module.setOCConfig("a.example", "u", "p")
    module.startOpenConnect(null)
    host.launch(host.nextStartedActivity())
    // A start through setOCConfig and startOpenConnect emits no VPNSTATE at all.
    assertEquals(listOf<String>(), vpnStates())

    host.launch(connect())
    assertEquals(listOf("STATE_CONNECTING", "STATE_CONNECTED"), vpnStates())
    host.context.onHostPause()
    module.stopVPN()
    // While the host is paused, the disconnect from stopVPN is not emitted, so two states remain.
    assertEquals(2, vpnStates().size)
  }

  @Test
  fun stopVpnAndKeyZeroStopBoth() {
    host.launch(connect())
    module.stopVPN()
    assertEquals("STATE_DISCONNECTED", vpnStates().last())
    // stopVPN also broadcasts stop key 4 to the V2Ray side, though no core runs.
    assertEquals(listOf(4), serviceMessages())

    host.launch(connect())
    MessageUtil.sendMsg2UI(host.app, 0, "")
    host.idle()
    // Key 0 on the UI action acts like stopVPN once idle delivers it, hence a second 4.
    assertEquals("STATE_DISCONNECTED", vpnStates().last())
    assertEquals(listOf(4, 4), serviceMessages())
  }

  @Test
  fun statusAnswerOfARunningV2RayReReportsLiveOpenConnect() {
    host.launch(connect())
    host.events.clear()
    module.requestStatus()
    host.idle()
    // No core is running, so nobody answers the status request and no state is re-emitted.
    assertEquals(listOf<String>(), vpnStates())

    startV2Ray(vless)
    module.requestStatus()
    host.idle()
    assertEquals(listOf(1, 1), serviceMessages())
    // Now the core's receiver answers with key 1 and the module re-emits the live OpenConnect
    // state; both requests show as key 1.
    assertEquals(listOf("STATE_CONNECTED"), vpnStates())
  }

  @Test
  fun importedServerStartsTheCoreAndMessageFourStopsIt() {
    // Saved before the links so each built inbound uses 1080 rather than the default 10808.
    module.setOptions(JavaOnlyMap("socks5Port" to 1080))
    val vmess = """{"add":"v.example","port":443,"id":"uuid-1","ps":"one"}"""
    val list = "trojan://pw@t.example:8443#three\n$vless"
    // Its first line, the trojan link, is the one used; vmess expects id alone, trojan the id as
    // password.
    val expected = mapOf(
      "vmess://" + Base64.getEncoder().encodeToString(vmess.toByteArray()) to
        """{"protocol":"vmess","settings":{"vnext":[{"address":"v.example","port":443,"users":[{"id":"uuid-1"}]}]}}""",
      Base64.getUrlEncoder().withoutPadding().encodeToString(list.toByteArray()) to
        """{"protocol":"trojan","settings":{"servers":[{"address":"t.example","port":8443,"password":"pw"}]}}"""
    )
    for ((servers, outbound) in expected) {
      val config = startV2Ray(servers)
      assertEquals(1080, config.getJSONArray("inbounds").getJSONObject(0).getInt("port"))
      assertEquals("[$outbound]", config.getJSONArray("outbounds").toString())
      module.stopV2ray()
      host.idle()
      assertFalse(V2RayCore.isRunning)
    }
    module.setV2rayConfig("no link", null)
    // Text that is neither a link nor base64 links leaves no V2Ray config chosen.
    assertFalse(module.isV2rayConfig)
  }

  @Test
  fun startVpnStartsTheChosenType() {
    var resolved: Any? = null
    module.setV2rayConfig(vless, null)
    module.startVPN { resolved = it }
    host.await { V2RayCore.isRunning }
    assertEquals(true, resolved)
    assertTrue(V2RayCore.isRunning)

    resolved = null
    module.connectionType = SydaFenModule.ConnectionType.OPENCONNECT
    module.setOCConfig("c.example", "u", "p")
    module.startVPN { resolved = it }
    assertEquals(true, resolved)
    assertEquals("u", host.nextStartedActivity().getStringExtra("username"))

    module.stopV2ray()
    host.idle()
    module.setConfig(JavaOnlyMap("type" to 2, "server" to """{"s":["$vless"]}"""), "", "")
    module.startVPN {}
    host.await { V2RayCore.isRunning }
    assertTrue(V2RayCore.isRunning)
  }

  @Test
  fun setOptionsKeepsAbsentKeysAndClearOptionsOnlyTheOptions() {
    module.setV2rayConfig(vless, null)
    module.setOptions(JavaOnlyMap("socks5Port" to 1080, "AppProxyList" to JavaOnlyArray("a.b")))
    // A later setOptions without socks5Port leaves the earlier value in place.
    module.setOptions(JavaOnlyMap("Mode" to "rule", "proxySharing" to true))
    assertEquals(1080, MmkvManager.socks5Port())
    module.clearOptions()
    assertEquals(10808, MmkvManager.socks5Port())
    // clearOptions resets the port to 10808 but keeps the selected server, which lives in a
    // separate store.
    assertEquals(vless, MmkvManager.selectedServer())
  }

  @Test
  fun statsAndUsageReachJs() {
    SydaFenModule.sendStats(LibOpenConnect.VPNStats().apply { rxBytes = 1; txBytes = 2 })
    module.pushStateToJSU("3", "4")
    val stats = "stats" to mapOf("status" to """{"rx":1,"tx":2}""")
    // Counters go out as a JSON string under status, usage as rx and tx strings, and nothing else
    // is emitted.
    assertEquals(listOf(stats, "VPNUSAGE" to mapOf("rx" to "3", "tx" to "4")), host.events)
  }
}
