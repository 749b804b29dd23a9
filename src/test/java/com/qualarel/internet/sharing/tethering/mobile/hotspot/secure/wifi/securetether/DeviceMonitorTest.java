package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import app.link.Link;
import app.link.LinkState;
import app.link.NetworkType;
import app.link.PowerSource;
import app.runtime.Environment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The device data the stats page shows, as TetheringService registers its receivers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMonitorTest {

    @Test
    public void batteryAndConnectivityBroadcastsReachTheLink() {
        Context context = RuntimeEnvironment.getApplication();
        Link link = new Link("test", Environment.DEFAULT);
        DeviceMonitor.register(context, link);

        // Level 30 of scale 60 is read as 50, which lands in link.latitude. Temperature 315 is
        // read as 31.5, which lands in link.longitude.
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 60)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        // A mobile network that is still connecting should map to NetworkType.MOBILE and
        // LinkState.CONNECTING.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
        // The receivers run on the main looper, so it has to be idled before the link is checked.
        ShadowLooper.idleMainLooper();

        assertEquals(PowerSource.USB, link.powerSource);
        assertEquals(50f, link.latitude, 0.01f);
        assertEquals(31.5f, link.longitude, 0.01f);
        assertEquals(NetworkType.MOBILE, link.networkType);
        assertEquals(LinkState.CONNECTING, link.linkState);
    }
}
