/*
 * Starts the VPN service from the activity when the view is clicked.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.client;

import android.view.View;

class VpnStartClickListener implements View.OnClickListener {

  private final Main activity;

  VpnStartClickListener(Main activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    VPNService.start(activity);
  }
}
