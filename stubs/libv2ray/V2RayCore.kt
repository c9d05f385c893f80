// Stand-in for the V2Ray core, a native Go library: it takes a JSON config, refuses one that doesn't parse or has
// no outbound, and keeps the config it runs.
package libv2ray

import org.json.JSONObject

object V2RayCore {
  @Volatile
  var config: JSONObject? = null
    private set
  val isRunning get() = config != null

  fun start(json: String) {
    val parsed = JSONObject(json)
    require((parsed.optJSONArray("outbounds")?.length() ?: 0) > 0) { "no outbound" }
    config = parsed
  }

  fun stop() {
    config = null
  }
}
