// Stand-in for the OpenConnect back end's service connector: bound at once to the one service, it hands on
// each state change until stop().
package aaa.acbackend.core

import android.content.Context

abstract class VPNConnector(context: Context, isActivity: Boolean) {
  @JvmField
  val service: OpenVpnService = OpenVpnService.INSTANCE

  init {
    OpenVpnService.connectors.add(this)
  }

  abstract fun onUpdate(service: OpenVpnService)

  fun stop() = OpenVpnService.connectors.remove(this)

  fun stopActiveDialog() {}
}
