/*
 * Runs as a daemon thread that refreshes the VPN service's status text and indicator code about
 * three times a second until stopFlag holds any value. Other code feeds the two rate meters and
 * sets the connected and idle flags. While connected is false it reports "Establishing
 * connection...". Afterwards it reports traffic totals. When the loop ends, its slot is released
 * in the service.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.client;

import app.holder.VolatileObjectHolder;
import app.rate.SlidingRateMeter;
import textutil.TextUtil;

public class StatsThread extends Thread {

  public final SlidingRateMeter rxMeter;
  public final SlidingRateMeter txMeter;
  public volatile boolean idle;
  public final VolatileObjectHolder connected;
  private final VPNService vpnService;
  private final int slot;
  private final VolatileObjectHolder stopFlag;

  public StatsThread(VPNService vpnService, int slot, VolatileObjectHolder stopFlag) {
    this.vpnService = vpnService;
    this.slot = slot;
    this.stopFlag = stopFlag;
    connected = new VolatileObjectHolder(Boolean.FALSE);
    rxMeter = new SlidingRateMeter(5000, 2000, 128);
    txMeter = new SlidingRateMeter(5000, 2000, 128);
    idle = false;
    setDaemon(true);
  }

  @Override
  public void run() {
    try {
      long lastRx = 0;
      long lastTx = 0;
      // Starting at 4 makes the first connected pass differ from the computed code, so the totals
      // are shown at once, even at zero bytes.
      int lastIndicators = 4;
      // Flips after every 333 ms sleep. On alternate ticks the code is forced to 0, so the lights
      // blink. An active sender gives 1, 0, 1, 0, while connecting alternates 0 and 4.
      boolean highPrecisionMode = true;
      for (;;) {
        if (stopFlag.value != null) break;
        try {
          int indicators;
          long rx;
          long tx;
          if (!(Boolean) connected.value) {
            vpnService.updateStatus("Establishing connection...", highPrecisionMode ? 0 : 4);
          } else {
            rx = rxMeter.getTotal();
            tx = txMeter.getTotal();
            indicators = 0;
            if (highPrecisionMode) {
              // Idle overrides the activity bits with code 4.
              if (idle) {
                indicators = 4;
              } else {
                // Sending adds 1 and receiving adds 2, so traffic both ways gives 3.
                if (txMeter.isActive()) indicators += 1;
                if (rxMeter.isActive()) indicators += 2;
              }
            }
            // Only refresh the status when something changed.
            if (rx != lastRx || tx != lastTx || indicators != lastIndicators) {
              lastRx = rx;
              lastTx = tx;
              lastIndicators = indicators;
              vpnService.updateStatus("Sent: " + TextUtil.formatSize(tx) + "B, Received: " + TextUtil.formatSize(rx) + 'B', lastIndicators);
            }
          }
          Thread.sleep(333);
          highPrecisionMode = !highPrecisionMode;
        } catch (Throwable t) {
          // Ignore and keep updating.
        }
      }
    } finally {
      // This runs after a stop request, because errors inside the loop are swallowed and the loop
      // continues.
      VPNService.releaseSlot(vpnService, slot);
    }
  }
}
