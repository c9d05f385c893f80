/*
 * Bridges React Native JavaScript to two VPN backends: an OpenConnect client and a V2Ray/Xray
 * core. setConfig picks a random server from a JSON list, stores credentials or config text, and
 * sets connectionType; startVPN then chooses the backend from connectionType. OpenConnect state
 * comes back through a VPNConnector that is rebuilt on each host resume. V2Ray is driven by
 * numbered messages sent through MessageUtil. Results reach JS as RCTDeviceEventEmitter events
 * named "VPNSTATE", "stats" and "VPNUSAGE". The static instance set in initialize lets the
 * companion sendStats reach the live module, and options are persisted through MmkvManager.
 */
package com.sydafen

import aaa.acbackend.VpnProfile
import aaa.acbackend.api.GrantPermissionsActivity
import aaa.acbackend.core.OpenVpnService
import aaa.acbackend.core.ProfileManager
import aaa.acbackend.core.VPNConnector

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.tencent.mmkv.MMKV
import com.sydafen.dto.ServerConfig
import com.sydafen.service.V2RayServiceManager
import com.sydafen.util.AngConfigManager
import com.sydafen.util.MessageUtil
import com.sydafen.util.MmkvManager
import com.sydafen.util.Utils

import org.infradead.libopenconnect.LibOpenConnect
import org.json.JSONObject

import java.util.Random

class SydaFenModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext),
  ActivityEventListener {
  /**
   * Set by the VPNConnector onUpdate callback after oc_stateUpdate runs. mMsgReceiver reads it to
   * check for connection state 5.
   */
  var mService: OpenVpnService? = null
  /**
   * Null until the first host resume and replaced on every resume. stopOpenConnect reaches the
   * running service through it.
   */
  private var mConn: VPNConnector? = null
  /**
   * Holds the last raw state seen by oc_stateUpdate. It starts at 6, the value oc_stateUpdate maps
   * to STATE_DISCONNECTED.
   */
  private var mConnectionState = 6
  companion object {
    /**
     * Assigned in initialize. sendStats dereferences it with !!, so a call made before that
     * throws, and the exception is swallowed by sendStats' catch.
     */
    private var instance: SydaFenModule? = null
    fun setInstance(module: SydaFenModule) {
      instance = module
    }
    /**
     * Sends the counters as a JSON string in the "status" field of a "stats" event; for example,
     * rx 1024 and tx 512 give status {"rx":1024,"tx":512}.
     */
    fun sendStats(stats: LibOpenConnect.VPNStats) {
      val json = JSONObject()
      try {
        json.put("rx", stats.rxBytes)
        json.put("tx", stats.txBytes)
        instance!!.pushStateToJS(json.toString(), "stats")
      } catch (e:Exception){
      }

    }
    const val NAME = "SydaFen"
  }
  /**
   * True only while the last oc_stateUpdate saw state 5. stopOpenConnect clears it.
   */
  var oc_connected = false

  override fun onNewIntent(intent: Intent?) {
  }

  /**
   * Filled by setOCConfig and read later, when the startOpenConnect thread runs.
   */
  var oc_ip = ""
  var oc_username = ""
  var oc_password = ""
  var kv: MMKV? = null

  /**
   * True only when the last setV2rayConfig import parsed; setOCConfig clears it. onActivityResult
   * starts V2Ray only when it is set.
   */
  var isV2rayConfig = false
  override fun getName(): String {
    return NAME
  }

  /**
   * Registers the message receiver and both listeners, initialises ProfileManager and MMKV, and
   * only then publishes this module as the static instance used by sendStats.
   */
  override fun initialize() {
    // register to receiving messages from receiver
    MessageUtil.register(reactApplicationContext.applicationContext, mMsgReceiver, MessageUtil.ACTION_ACTIVITY)
    reactApplicationContext.addActivityEventListener(this)
    ProfileManager.init(reactApplicationContext.applicationContext)
    MMKV.initialize(reactApplicationContext)
    reactApplicationContext.addLifecycleEventListener(lifecycleEventListener)
    setInstance(this)

    super.initialize();
  }

  override fun invalidate() {
    reactApplicationContext.applicationContext.unregisterReceiver(mMsgReceiver)
    reactApplicationContext.removeActivityEventListener(this)
    reactApplicationContext.removeLifecycleEventListener(lifecycleEventListener)
    super.invalidate()
  }

  @ReactMethod
  fun multiply(a: Double, b: Double, promise: Promise) {
    promise.resolve(a * b)
  }

  @ReactMethod
  fun prepareVPN() {
    // prepare returns null once VPN permission is granted. In that case the code calls
    // onActivityResult directly with RESULT_OK, so the same request-100 path runs as after the
    // user consents.
    val intent = VpnService.prepare(reactApplicationContext)
    if (intent != null)
      reactApplicationContext.startActivityForResult(intent, 100, null)
    else
      reactApplicationContext.onActivityResult(reactApplicationContext.currentActivity, 100, Activity.RESULT_OK, null)
  }

  @SuppressLint("BatteryLife")
  @ReactMethod
  fun enableBackgroundServicesDialogue() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val intent = Intent()
      val pkg = reactApplicationContext.packageName
      val pm =
        reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
      // An app already exempt gets the general battery optimisation list; otherwise the system
      // asks to exempt this package.
      if (pm.isIgnoringBatteryOptimizations(pkg)) {
        intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
      } else {
        intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        intent.data = Uri.parse("package:$pkg")
      }
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK


      reactApplicationContext.startActivity(intent)
    }
  }

  @SuppressLint("BatteryLife")
  @ReactMethod
  fun openBatteryModal() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val pkg = reactApplicationContext.packageName
      val intent = Intent()
      intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
      intent.data = Uri.parse("package:$pkg")
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      reactApplicationContext.startActivity(intent)
    }
  }

  @ReactMethod
  fun isBatteryOptimizationEnabled(promise: Promise) {
    // Resolves true when the app is not exempt from battery optimisation. Below Android M it
    // always resolves false.
    var shouldShow = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val pkg = reactApplicationContext.packageName
      val pm =
        reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
      shouldShow = !pm.isIgnoringBatteryOptimizations(pkg)
    }

    promise.resolve(shouldShow)
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun isPrepared(): Boolean {
    // Runs synchronously on the JS thread and returns true when no VPN consent dialog is pending.
    return VpnService.prepare(reactApplicationContext) == null
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // Keep: Required for RN built in Event Emitter Calls.
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Keep: Required for RN built in Event Emitter Calls.
  }

  @ReactMethod
  fun requestStatus() {
    // Sends message code 1 with empty content to the service through MessageUtil.
    MessageUtil.sendMsg2Service(
      reactApplicationContext.applicationContext,
      1,
      ""
    )
  }

  @ReactMethod
  fun startVPN(promise: Promise) {
    // The OpenConnect path resolves once its worker thread has started. The V2Ray path resolves
    // true even when startV2Ray only requested permission.
    if (connectionType == ConnectionType.OPENCONNECT) {
      startOpenConnect(promise)
    } else {
      startV2Ray()
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun stopVPN() {
    try {
      // Both backends are stopped whatever connectionType is. stopOpenConnect already catches its
      // own failures, and stopV2ray sends message code 4.
      stopOpenConnect();
      stopV2ray();
    } catch (e: Exception) {
    }
  }

  /**
   * Mimic event emitter , to send a event to JS with the name of of your choice
   * @param eventName
   */
  private fun pushStateToJS(st: String, eventName: String) {
    // The state text travels under the key "status".
    val infoMap = Arguments.createMap()
    infoMap.putString("status", st)
    sendEvent(this.reactApplicationContext, eventName, infoMap)
  }

  var lifecycleEventListener: LifecycleEventListener = object : LifecycleEventListener {
    override fun onHostResume() {
      // A new connector is made on every resume. Each update first pushes the mapped state to JS
      // and then keeps the service for stopOpenConnect and mMsgReceiver.
      mConn = object : VPNConnector(reactApplicationContext, false) {
        override fun onUpdate(bs: OpenVpnService) {
          oc_stateUpdate(bs)
          mService = bs
        }
      }
    }

    override fun onHostPause() {
      try{
        // Stopping the connector on pause and destroy releases the binding that the next resume
        // recreates.
        mConn?.stopActiveDialog()

        mConn?.stop()

      } catch (e:Exception) {

      }



    }

    override fun onHostDestroy() {
      try {

        mConn?.stopActiveDialog()
        mConn?.stop()
      } catch (e:Exception) {

      }

    }
  }



  /**
   * Ignored unless connectionType is OPENCONNECT. State 5 maps to STATE_CONNECTED, 6 to
   * STATE_DISCONNECTED, and any other value to STATE_CONNECTING; for example, state 3 sends
   * STATE_CONNECTING and leaves oc_connected false.
   */
  fun oc_stateUpdate(bs: OpenVpnService) {
    if(connectionType != ConnectionType.OPENCONNECT) return;
    val vpnState: Int = bs.getConnectionState() // Retrieves the connection state

    // Refresh the dialog with the current state
      bs.startActiveDialog(reactApplicationContext)

    // startActiveDialog is called on every update, before the state is mapped.
    when (vpnState) {

      5 -> {
        pushStateToJS("STATE_CONNECTED","VPNSTATE")
        oc_connected = true
      }
      6 -> {
        pushStateToJS("STATE_DISCONNECTED","VPNSTATE")
        oc_connected = false
      }

      else -> {
        pushStateToJS("STATE_CONNECTING","VPNSTATE")
        oc_connected = false
      }
    }
    mConnectionState = vpnState



  }



  /**
   * Dispatches an event that can be handled to any listeners
   * @param reactContext
   * @param eventName
   * @param body
   */
  private fun sendEvent(
    reactContext: ReactContext, eventName: String, body: WritableMap
  ) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(
      eventName, body
    )
  }


  /**
   * The "key" extra defaults to -1, so only an explicit 0 stops the VPN. A null intent compares as
   * null, not 0, and falls through to the connected check.
   */
  val mMsgReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {

      // key 0 stops the VPN, any other message re-reports a live connection
      if (intent?.getIntExtra(
          "key", -1
        ) == 0
      ) {
        stopVPN()
      } else if(oc_connected||mService?.connectionState == 5) {
        pushStateToJS("STATE_CONNECTED","VPNSTATE")
      }
    }
  }

  /**
   * Tries the text as given, then the Utils.decode form of the same text. A null argument throws
   * at servers!!.
   */
  private fun importBatchConfig(servers: String?, append: Boolean): ServerConfig? {
    return AngConfigManager.importConfig(servers!!, true)
      ?: AngConfigManager.importConfig(Utils.decode(servers), true)
  }

  /**
   * When the activity returns from asking the user if they have granted the app permission to
   * establish a VPN we can continue to start the VPN
   */
  override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
    try {
      if (requestCode == 100) {
        if (resultCode == Activity.RESULT_OK) {
          if (isV2rayConfig) {
            startV2Ray()
          }
        }
      }
    } catch (e: Exception) {
    }
  }

  @ReactMethod
  fun startV2Ray() {
    // Without consent this call only opens the permission flow. V2Ray then starts later through
    // onActivityResult, and only if isV2rayConfig is true.
    if (!isPrepared()) {
      prepareVPN()
    } else {
      Thread(Runnable {
        V2RayServiceManager.startV2Ray(reactApplicationContext);
      }).start()

    }
  }

  @ReactMethod
  fun startOpenConnect(promise: Promise?) {



// on different thread
    object : Thread() {
      override fun run() {

        // A profile is created from the current oc_ip, and its UUID is passed under the key formed
        // from the package name plus ".UUID".
        val profile: VpnProfile = ProfileManager.create(oc_ip)
        val startVPN = Intent(reactApplicationContext, GrantPermissionsActivity::class.java)
        val pkg = reactApplicationContext.packageName
        startVPN.putExtra(pkg + ".UUID", profile.getUUID().toString())
        startVPN.putExtra("username", oc_username)
        startVPN.putExtra("password", oc_password)
        // A fresh Intent has flags 0, so the sum equals FLAG_ACTIVITY_NEW_TASK, which is needed to
        // start an activity from a non-activity context.
        startVPN.setFlags(startVPN.getFlags() + Intent.FLAG_ACTIVITY_NEW_TASK)
        startVPN.setAction(Intent.ACTION_MAIN)

        reactApplicationContext.startActivity(startVPN)




      }
    }.start()

    // Resolves true as soon as the thread is started, before the permission activity has opened or
    // connected.
    promise?.resolve(true)



  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun resetMSU() : Boolean{
    return true
  }

  @ReactMethod
  fun stopOpenConnect() {
    try {
      // Before the first resume mConn is null, so this throws and the exception is swallowed;
      // oc_connected is still cleared.
      mConn!!.service.stopVPN()
    } catch (e: Exception) {}

    oc_connected = false

  }

  public fun stopV2ray() {
    MessageUtil.sendMsg2Service(
      reactApplicationContext.applicationContext,
      4,
      ""
    )
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun setOCConfig(ip: String, username: String, password: String) {
    oc_ip = ip
    oc_username = username
    oc_password = password
    isV2rayConfig = false
  }


  @ReactMethod
  fun setV2rayConfig(srvs: String, msub: String?) {
    // The raw text is kept even when the import fails; only the flag reflects whether parsing
    // succeeded.
    v2rayConfig = srvs
    isV2rayConfig = importBatchConfig(srvs, false) != null
  }

  @ReactMethod
  fun setOptions(options: ReadableMap) {

    //Handle Booleans and Int/String
    if(options.hasKey("Mode")) {
      // The string concatenation turns a null value into the text "null" instead of null.
      MmkvManager.saveOption(reactApplicationContext,"Mode", options.getString("Mode")+"")
    }

    if(options.hasKey("proxySharing")) {
      MmkvManager.saveOption(reactApplicationContext,"proxySharing", options.getBoolean("proxySharing"))
    }

    if(options.hasKey("preferIPV6")) {
      MmkvManager.saveOption(reactApplicationContext,"preferIPV6", options.getBoolean("preferIPV6"))
    }

    if(options.hasKey("routingMode")) {
      MmkvManager.saveOption(reactApplicationContext,"routingMode", options.getInt("routingMode"))
    }


    if(options.hasKey("localDNS")) {
      MmkvManager.saveOption(reactApplicationContext,"localDNS", options.getBoolean("localDNS"))
    }
    if(options.hasKey("localDnsPort")) {
      MmkvManager.saveOption(reactApplicationContext,"localDnsPort", options.getInt("localDnsPort"))
    }
    if(options.hasKey("perAppProxy")) {
      MmkvManager.saveOption(reactApplicationContext,"perAppProxy", options.getBoolean("perAppProxy"))
    }


    if(options.hasKey("AppProxyList")) {
      // The array value must be non-null, or !! throws.
      MmkvManager.saveOption(reactApplicationContext,"AppProxyList", options.getArray("AppProxyList")!!)
      Log.i("V2XX", "OPTIONS"+ options.toString())
    }
    if(options.hasKey("bypassApps")) {
      MmkvManager.saveOption(reactApplicationContext,"bypassApps", options.getBoolean("bypassApps"))
    }
    if(options.hasKey("socks5Port")) {
      MmkvManager.saveOption(reactApplicationContext,"socks5Port", options.getInt("socks5Port"))
    }


  }

  @ReactMethod
  fun clearOptions() {
    MmkvManager.clearOptions(reactApplicationContext)

  }



  var v2rayConfig: String? = ""
  /**
   * code is compared with the "type" integer passed to setConfig.
   */
  enum class ConnectionType(val code: Int) {
    OPENCONNECT(1),
    XRAY(2)
  }
   /**
    * XRAY is the default until setConfig selects OpenConnect.
    */
   var connectionType: ConnectionType = ConnectionType.XRAY;

  /**
   * Sends rx and tx as strings in a "VPNUSAGE" event, separate from the JSON-string "stats" event.
   */
  fun pushStateToJSU(rx: String,tx :String) {
    val infoMap = Arguments.createMap()
    Log.e("VXXTU", rx + " _ " + tx)
    infoMap.putString("rx", rx)
    infoMap.putString("tx", tx)
    sendEvent(this.reactApplicationContext, "VPNUSAGE", infoMap)
  }

  @ReactMethod
  fun setConfig(readableMap: ReadableMap,username: String, password:String) {
    val vpnType: Int= readableMap.getInt("type")
    val serversJson: String = readableMap.getString("server")!!
    // The server field must hold a JSON object whose "s" member is an array of server strings.
    val servers =  JSONObject(serversJson).getJSONArray("s")

    // nextInt(n) returns 0..n-1; for 3 servers the index is 0, 1 or 2. An empty array makes
    // nextInt(0) throw IllegalArgumentException.
    val randomServer = servers.getString( Random().nextInt(servers.length()))
    // A type that is neither 1 nor 2 matches no branch, so the state is unchanged even though a
    // server was picked.
    if(vpnType == ConnectionType.OPENCONNECT.code) {
      val mapUsername: String= readableMap.getString("username")!!
      val mapPassword: String= readableMap.getString("password")!!

      var username0 = mapUsername
      var password0 = mapPassword

      // A stored username containing "*", such as "user*", is replaced by the username argument.
      // The password gets the same treatment below.
      if(mapUsername.contains("*")) {
        username0 = username
      }

      if(mapPassword.contains("*")) {
        password0 = password
      }



      Log.e("VXXT", "$username0--***")
      // OpenConnect is configured and launched right away with no promise to resolve.
      this.setOCConfig(randomServer, username0,password0)
      connectionType = ConnectionType.OPENCONNECT
      startOpenConnect(null)
    } else if (vpnType == ConnectionType.XRAY.code) {
      // XRAY is configured here but not started
      setV2rayConfig(randomServer, null)
      connectionType = ConnectionType.XRAY
    }



  }
}
