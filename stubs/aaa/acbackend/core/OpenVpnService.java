// Stand-in for the OpenConnect back end's VPN service (an Android VpnService over the native libopenconnect).
// Neither a VPN server nor a tunnel device is here: a started connection only moves through its states,
// each change handed to every live VPNConnector.
package aaa.acbackend.core;

import aaa.acbackend.VpnProfile;
import android.content.Context;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OpenVpnService {
  public static final OpenVpnService INSTANCE = new OpenVpnService();
  static final List<VPNConnector> connectors = new CopyOnWriteArrayList<>();
  private int state = 6;

  public int getConnectionState() {
    return state;
  }

  public void startVPN(VpnProfile profile, String username, String password) {
    setState(1);
    setState(5);
  }

  public void stopVPN() {
    setState(6);
  }

  public void startActiveDialog(Context context) {
  }

  private void setState(int state) {
    this.state = state;
    for (VPNConnector connector : connectors) connector.onUpdate(this);
  }
}
