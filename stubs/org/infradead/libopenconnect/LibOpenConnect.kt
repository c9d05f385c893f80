// Stand-in for libopenconnect's Java binding: only its traffic counters.
package org.infradead.libopenconnect

class LibOpenConnect {
  /**
   * libopenconnect's VPNStats also has txPkts and rxPkts.
   */
  class VPNStats {
    @JvmField
    var rxBytes = 0L

    @JvmField
    var txBytes = 0L
  }
}
