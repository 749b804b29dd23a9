/*
 * Waits for the tunnel connection, then builds and starts the Android VPN interface. It forwards
 * every packet read from the interface as a frame on the connection's output stream. The
 * interface's output stream goes into outStream for other code. statusListener gets TRUE or FALSE,
 * and the stats thread is marked connected. A non-null stopFlag ends the loop. In cleanup, any
 * non-negative stop code is passed to connection.setMode, stopFlag is set to -1 and the connection
 * is shut down.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.client;

import android.annotation.TargetApi;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.UnknownHostException;

import alerts.Notifier;
import app.frame.FrameEncoder;
import app.holder.VolatileObjectHolder;
import app.util.ThreadUtils;
import waitsync.Handoff;

public class TunReaderThread extends Thread {

  private static final byte[] dnsAddress = { (byte) 192, (byte) 168, (byte) 234, 1 };
  /**
   * The interface address, added with a /24 prefix; dnsAddress lies in the same /24.
   */
  private static final byte[] vpnAddress = { (byte) 192, (byte) 168, (byte) 234, 100 };
  /**
   * All-zero addresses with prefix 0 act as default routes, sending all IPv4 and, when supported,
   * IPv6 traffic into the interface.
   */
  private static final byte[] defaultRoute = new byte[4];
  private static final byte[] ipv6Route = new byte[16];

  private final VPNService vpnService;
  private final StatsThread statsThread;
  private final VolatileObjectHolder stopFlag;
  private final FrameEncoder encoder;
  private final Handoff statusListener;
  private final TunnelConnection connection;
  private final VolatileObjectHolder outStream;

  public TunReaderThread(VPNService vpnService, StatsThread statsThread, VolatileObjectHolder stopFlag, TunnelConnection connection, VolatileObjectHolder outStream, Handoff statusListener) {
    super("OUT");
    setDaemon(true);
    this.vpnService = vpnService;
    this.statsThread = statsThread;
    this.connection = connection;
    encoder = new FrameEncoder(connection.getOutputStream(), (byte) -2);
    this.outStream = outStream;
    this.statusListener = statusListener;
    this.stopFlag = stopFlag;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @Override
  public void run() {
    ParcelFileDescriptor pfd = null;
    InputStream in = null;
    try {
      // No VPN is built when the connection fails. The user is notified and the connection shut
      // down.
      if (!connection.awaitConnection()) {
        Notifier.post(vpnService, "Failed to connect to host device!");
        try {
          connection.shutdown();
        } catch (Throwable t) {
          // Ignore
        }
        return;
      }
      VpnService.Builder builder = vpnService.new Builder();
      try {
        builder.addAddress(Inet4Address.getByAddress(vpnAddress), 24);
        builder.addDnsServer(Inet4Address.getByAddress(dnsAddress));
        builder.addRoute(Inet4Address.getByAddress(defaultRoute), 0);
        try {
          builder.addRoute(Inet6Address.getByAddress(ipv6Route), 0);
        } catch (Throwable t) {
          // Ignore if not supported.
        }
        builder.setSession("SecureTether");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          // Blocking reads, and the app's own traffic is excluded from the VPN. This is needed
          // only from Lollipop on, where these calls exist.
          builder.setBlocking(true);
          builder.addDisallowedApplication(vpnService.getPackageName());
        }
        pfd = builder.establish();
      } catch (UnknownHostException e) {
        // This shouldn't happen!
        // Host address is specified as a literal.
      }
      // establish() returns null when the VPN cannot be started, and an address error also leaves
      // pfd null. Both report FALSE and leave stop code 4, which cleanup passes to setMode.
      if (pfd == null) {
        statusListener.setValue(Boolean.FALSE);
        stopFlag.value = 4;
        return;
      }
      // The tunnel socket is protected only now, after the interface exists, so its traffic
      // bypasses the VPN.
      connection.protectSocket();
      FileDescriptor fileDescriptor = pfd.getFileDescriptor();
      in = new FileInputStream(fileDescriptor);
      outStream.value = new FileOutputStream(fileDescriptor);
      statusListener.setValue(Boolean.TRUE);
      statsThread.connected.value = Boolean.TRUE;
      // Reads start at offset 4, the same offset then given to writeFrame. The buffer is sized by
      // FrameEncoder.maxEncodedSize(65536), not 65536.
      byte[] buffer = new byte[FrameEncoder.maxEncodedSize(65536)];
      Notifier.post(vpnService, "SecureTether connection established", 0);
      for (;;) {
        if (stopFlag.value != null) break;
        int readBytes;
        try {
          // A read failure records stop code 3, which reaches setMode in cleanup. A write failure
          // below breaks without a code, so setMode is skipped.
          readBytes = in.read(buffer, 4, 65536);
        } catch (IOException e) {
          stopFlag.value = 3;
          break;
        }
        if (readBytes > 0) {
          try {
            statsThread.txMeter.record(readBytes);
            encoder.writeFrame(buffer, 4, readBytes);
          } catch (IOException e) {
            // Just close the connection if something bad happened.
            break;
          }
        } else if (readBytes < 0) {
          break; // EOF or error!
        } else {
          // Can't read anymore for now!
          ThreadUtils.sleep(100);
        }
      }
    } catch (Throwable t) {
      // Any failure ends the session; cleanup follows.
    } finally {
      try {
        Notifier.post(vpnService, "SecureTether connection closed", 1);
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            // Ignore
          }
        }
        if (pfd != null) {
          try {
            pfd.close();
          } catch (IOException e) {
            // Ignore
          }
        }
        // Example: EOF leaves stopFlag null and skips setMode, while a read error passes 3. A
        // stored -1 is also skipped.
        if (stopFlag.value != null && (Integer) stopFlag.value >= 0) {
          connection.setMode((Integer) stopFlag.value);
        }
        // -1 makes stopFlag non-null, which also ends the StatsThread loop.
        stopFlag.value = -1;
        connection.shutdown();
      } catch (Throwable t) {
        // Ignore
      }
    }
  }
}
