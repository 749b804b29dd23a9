package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.client;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import alerts.Notifier;
import app.frame.FrameDecoder;
import app.frame.FrameSource;
import app.holder.VolatileObjectHolder;
import waitsync.Handoff;
import welvaria.CachedByteSlice;

/**
 * The client's VPN: one session at a time in a numbered slot. Its threads carry
 * packets from the tun to the host device ({@link TunReaderThread}) and back
 * (the downstream loop here), and report the traffic ({@link StatsThread}).
 */
public class VPNService extends VpnService {

  private static final int[] INDICATOR_ICONS = { android.R.drawable.presence_invisible, android.R.drawable.stat_sys_upload,
      android.R.drawable.stat_sys_download, android.R.drawable.stat_notify_sync, android.R.drawable.presence_away };

  private int slot;
  private VolatileObjectHolder stopFlag;

  public static void start(Main activity) {
    if (activity.host == null) {
      Notifier.post(activity, "Select the host to connect to first!");
      return;
    }
    Notifier.userName = activity.userName;
    activity.startService(new Intent(activity, VPNService.class).putExtra("host", activity.host).putExtra("port", activity.port));
  }

  /** Called when the session in the given slot has ended; the service stops unless a newer one runs. */
  public static void releaseSlot(VPNService service, int slot) {
    synchronized (service) {
      if (slot != service.slot) return;
      service.stopFlag = null;
    }
    service.stopForeground(true);
    service.stopSelf();
  }

  public void updateStatus(String text, int indicators) {
    startForeground(1, Notifier.build(this, text, INDICATOR_ICONS[indicators]));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) return START_NOT_STICKY;
    VolatileObjectHolder stop = new VolatileObjectHolder();
    StatsThread stats;
    synchronized (this) {
      if (stopFlag != null) stopFlag.value = 0; // ends the running session
      stopFlag = stop;
      stats = new StatsThread(this, ++slot, stop);
    }
    updateStatus("Establishing connection...", 0);
    String host = intent.getStringExtra("host");
    TunnelConnection connection = new VpnTunnelWorker(this, this, InetSocketAddress.createUnresolved(host, intent.getIntExtra("port", 8824)), host, stats);
    VolatileObjectHolder tun = new VolatileObjectHolder();
    Handoff established = new Handoff();
    stats.start();
    new TunReaderThread(this, stats, stop, connection, tun, established).start();
    new Thread(new Runnable() {
      @Override
      public void run() {
        receive(connection, stats, stop, tun, established);
      }
    }, "IN").start();
    return START_NOT_STICKY;
  }

  /** The downstream side: frames from the host device go into the tun. */
  static void receive(TunnelConnection connection, StatsThread stats, VolatileObjectHolder stop, VolatileObjectHolder tun, Handoff established) {
    try {
      Object up;
      while ((up = established.awaitValue(1000)) == null) {
        if (stop.value != null) return;
      }
      if (!(Boolean) up) return;
      FrameSource frames = new FrameDecoder(connection.getInputStream(), (byte) -2, 65536);
      OutputStream out = (OutputStream) tun.value;
      CachedByteSlice frame;
      while (stop.value == null && (frame = frames.nextFrame()) != null) {
        out.write(frame.data, frame.offset, frame.length);
        stats.rxMeter.record(frame.length);
      }
    } catch (Exception e) {
      // The connection is gone; the reader side closes the session.
    }
  }
}
