// Stand-in for the OpenConnect back end's start activity: it connects the profile named in its intent with the
// intent's credentials, then finishes.
package aaa.acbackend.api

import aaa.acbackend.core.OpenVpnService
import aaa.acbackend.core.ProfileManager
import android.app.Activity
import android.os.Bundle

class GrantPermissionsActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    ProfileManager.get(intent.getStringExtra("$packageName.UUID"))?.let {
      OpenVpnService.INSTANCE.startVPN(it, intent.getStringExtra("username"), intent.getStringExtra("password"))
    }
    finish()
  }
}
