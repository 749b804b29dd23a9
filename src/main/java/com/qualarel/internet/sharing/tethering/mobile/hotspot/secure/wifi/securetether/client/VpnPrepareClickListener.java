/*
 * Asks Android for VPN permission when it is still needed, and reports the result through the
 * activity's onActivityResult.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.client;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.view.View;

class VpnPrepareClickListener implements View.OnClickListener {

  private final Main activity;

  VpnPrepareClickListener(Main activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    Intent prepare = VpnService.prepare(activity);
    if (prepare != null) {
      activity.startActivityForResult(prepare, 987368277);
    } else {
      // Permission already granted: report success directly.
      activity.onActivityResult(987368277, Activity.RESULT_OK, null);
    }
  }
}
