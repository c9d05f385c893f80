// Stand-in for the OpenConnect back end's profile store: profiles are kept in memory, found again by UUID.
package aaa.acbackend.core

import aaa.acbackend.VpnProfile
import android.content.Context

object ProfileManager {
  private val profiles = mutableMapOf<String, VpnProfile>()

  fun init(context: Context) {}

  fun create(hostname: String) = VpnProfile(hostname).also { profiles[it.getUUID().toString()] = it }

  fun get(uuid: String?) = profiles[uuid]
}
