/*
 * Keeps a framed TCP tunnel to one server. The constructor builds an encoded login frame from the
 * password and user name, then starts a daemon receive thread that is handed this instance. doOpen
 * connects and repeats that frame until the reply latch fires, then passes the streams to connect.
 * doClose may send a short closing frame before it drops the socket. The volatile socket, streams,
 * decoder and flags are shared with that thread, and stateChanged is opened at each change of
 * state so that waiters wake up.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.client;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import alerts.Notifier;
import app.cobs.CobsCodec;
import app.frame.FrameDecoder;
import app.frame.FrameSource;
import app.stream.DeferredStream;
import sentinels.Defaults;
import textutil.TextUtil;
import waitsync.Latch;

public class TunnelConnection extends DeferredStream {

  private final InetSocketAddress serverAddress;
  private final byte[] handshake;
  private final int handshakeLength;
  private final VPNService vpnService;
  private final Thread receiveThread;
  private volatile Socket socket;
  private volatile OutputStream outStream;
  private volatile InputStream inStream;
  volatile FrameSource decoder;
  /**
   * Package-visible so the receive thread, which holds this instance, can signal them.
   */
  final Latch replyWait;
  final Latch keepaliveWait;
  final Latch stateChanged;
  volatile boolean replied;
  volatile boolean closed2;
  volatile boolean reconnectable;
  volatile boolean keepaliveSent;
  /**
   * Only its low three bits reach the wire, in doClose's closing frame.
   */
  private volatile int mode;

  public TunnelConnection(VPNService vpnService, InetSocketAddress serverAddress, String password) {
    this.vpnService = vpnService;
    this.serverAddress = serverAddress;
    socket = null;
    replyWait = new Latch();
    keepaliveWait = new Latch();
    stateChanged = new Latch();
    replied = false;
    closed2 = false;
    reconnectable = false;
    keepaliveSent = false;
    mode = 0;
    byte[] passwordBytes = TextUtil.encodeUtf8(password);
    byte[] userBytes = TextUtil.encodeUtf8(Notifier.getUserName());
    if (passwordBytes == null) passwordBytes = Defaults.EMPTY_BYTES;
    if (userBytes == null) userBytes = Defaults.EMPTY_BYTES;
    // Handshake frame: type 23, value 1, then both lengths and the password and user name bytes.
    handshake = new byte[CobsCodec.maxEncodedSize(passwordBytes.length + userBytes.length + 5)];
    handshake[0] = -2;
    handshake[4] = 23;
    handshake[5] = 1;
    // Each length is stored as a single byte.
    handshake[6] = (byte) passwordBytes.length;
    handshake[7] = 0;
    handshake[8] = (byte) userBytes.length;
    System.arraycopy(passwordBytes, 0, handshake, 9, passwordBytes.length);
    System.arraycopy(userBytes, 0, handshake, passwordBytes.length + 9, userBytes.length);
    // handshakeLength is the encoded size plus one and is reused for every resend.
    handshakeLength = CobsCodec.encodeWithMarker((byte) -2, handshake, 4, userBytes.length + passwordBytes.length + 5) + 1;
    // Started before any socket exists, so it must cope with a null decoder; as a daemon it does
    // not keep the process alive.
    receiveThread = new ReceiveThread(this, "RXN");
    receiveThread.setDaemon(true);
    receiveThread.start();
  }

  @Override
  protected void doOpen(boolean reconnect) throws IOException {
    IOException fatalError = null;
    // A closed connection, or a reconnect that is not allowed, ends at once with no error.
    if (closed2 || (reconnect && !reconnectable)) {
      closed2 = true;
      stateChanged.open();
      fail(null);
      return;
    }
    // Reconnects keep trying for 60 s; a first open gets a deadline of now, so it gets one attempt
    // and its errors are thrown instead.
    long expiration = reconnect ? SystemClock.elapsedRealtime() + 60000 : SystemClock.elapsedRealtime();
    do {
      try {
        int retries;
        if (socket != null) {
          try {
            socket.close();
          } catch (Throwable t) {
            // Ignore
          }
        }
        if (isFinished()) {
          closed2 = true;
          stateChanged.open();
          fail(null);
          return;
        }
        socket = new Socket();
        socket.bind(null);
        // Only reconnects pass the socket to protect, and they do so before connecting.
        if (reconnect) vpnService.protect(socket);
        // a host name is looked up here, off the service's main thread
        socket.connect(serverAddress.isUnresolved() ? new InetSocketAddress(serverAddress.getHostString(), serverAddress.getPort()) : serverAddress, 5000);
        inStream = socket.getInputStream();
        outStream = socket.getOutputStream();
        // Each attempt gets a new decoder on the new stream, splitting frames on -2 up to 65536
        // bytes.
        decoder = new FrameDecoder(inStream, (byte) -2, 65536);
        retries = 10;
        outStream.write(handshake, 0, handshakeLength);
        // Reset before stateChanged wakes the receiver, so a flag left from an earlier attempt
        // cannot end this one.
        replied = false;
        stateChanged.open();
        // Resend the handshake until an answer arrives or the retries run out.
        do {
          // With retries at 10, the frame is sent up to ten times, about 20 s of waiting in all.
          if (replyWait.awaitTimeout(2000)) {
            replyWait.close();
            // A latch signal with replied set drops this attempt, and the outer loop retries while
            // the deadline lasts.
            if (replied) break;
            connect(inStream, outStream);
            return;
          }
          if (Thread.interrupted() || isFinished()) {
            closed2 = true;
            stateChanged.open();
            fail(null);
            return;
          }
          if (--retries == 0) break;
          outStream.write(handshake, 0, handshakeLength);
        } while (true);
      } catch (Throwable t) {
        if (socket != null) {
          try {
            socket.close();
          } catch (Throwable ignored) {
            // Ignore
          }
          socket = null;
        }
        if (!reconnect) throw (t instanceof IOException) ? (IOException) t : new IOException(t);
        // Only IOExceptions are kept for the final fail call; other throwables just lead to
        // another attempt.
        if (t instanceof IOException) fatalError = (IOException) t;
      }
    } while (expiration - SystemClock.elapsedRealtime() >= 0);
    if (socket != null) {
      try {
        socket.close();
      } catch (Throwable ignored) {
        // Ignore
      }
      socket = null;
    }
    closed2 = true;
    stateChanged.open();
    fail(fatalError);
  }

  @Override
  protected void doClose() {
    if (socket == null) {
      closed2 = true;
      stateChanged.open();
      return;
    }
    do {
      try {
        if (!reconnectable) break;
        // Closing frame: 18, then 152 plus mode's low bits, so mode 3 gives 155.
        byte[] message = new byte[CobsCodec.maxEncodedSize(2)];
        message[0] = -2;
        message[4] = 18;
        message[5] = (byte) ((mode & 7) + 152);
        int messageLength = CobsCodec.encodeWithMarker((byte) -2, message, 4, 2) + 1;
        int retries = 10;
        outStream.write(message, 0, messageLength);
        keepaliveSent = true;
        stateChanged.open();
        do {
          // Same schedule as the handshake: up to ten sends, 2 s apart, stopping on the signal or
          // an interrupt.
          if (keepaliveWait.awaitTimeout(2000)) {
            break;
          } else if (Thread.interrupted()) {
            break;
          } else if (--retries == 0) {
            break;
          }
          outStream.write(message, 0, messageLength);
        } while (true);
      } catch (Throwable ignored) {
        // Ignore
      }
    } while (false);
    try {
      socket.close();
    } catch (Throwable ignored) {
      // Ignore
    }
    socket = null;
    closed2 = true;
    stateChanged.open();
  }

  public void protectSocket() {
    // Protects whichever socket is current, since doOpen replaces it on every attempt.
    vpnService.protect(socket);
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

}
