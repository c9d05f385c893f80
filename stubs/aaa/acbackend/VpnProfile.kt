// Stand-in for the OpenConnect back end's VPN profile: the server it connects to, under a new UUID.
package aaa.acbackend

import java.util.UUID

class VpnProfile(val hostname: String) {
  private val uuid = UUID.randomUUID()
  fun getUUID(): UUID = uuid
}
