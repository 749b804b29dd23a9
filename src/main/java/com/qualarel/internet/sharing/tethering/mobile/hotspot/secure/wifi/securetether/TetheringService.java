package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import analytics.AnalyticsTracker;
import androidutil.AndroidUtils;
import app.asset.AssetLoader;
import app.asset.InternalFileStore;
import app.codec.io.ByteArrayReader;
import app.dates.MonthChecker;
import app.link.Link;
import app.net.AddressFetcher;
import app.runtime.Environment;
import app.runtime.Scheduler;
import app.service.MessengerService;
import app.service.StopToken;
import app.system.ChannelInfo;
import app.system.NotificationUtils;
import app.system.WakeLockHolder;
import app.text.TextUtils;
import app.util.ThreadUtils;
import app.vpn.ConnectionInfo;
import app.vpn.TunnelService;
import codec2.IntegerDecoder;
import crypto.sha1.Sha1Digest;
import messages.ServiceStartMessage;
import messages.ServiceStopMessage;
import net.renvatec.PayloadVisitor;
import net.pelvito.Dispatcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Main TetheringService service for the SecureTether application.
 */
@SuppressLint("UseSparseArrays")
public class TetheringService extends MessengerService {

    private int bufferSize;

    String bufferLabel;

    /**
     * Volatile so that a read on another thread, such as in onClientConnected, sees the latest
     * value written by onWorkStart or onWorkStop.
     */
    private volatile boolean running = false;

    /**
     * Wake lock holder for the service.
     */
    final WakeLockHolder errorLog = new WakeLockHolder(this, PowerManager.PARTIAL_WAKE_LOCK, "SecureTether");

    /**
     * Current notifications.
     */
    final Map<Integer, NotificationSpec> notifications = new HashMap<>();

    /**
     * Usage reporting.
     */
    private PayloadVisitor updater = null;

    /**
     * Channel used for state notifications.
     */
    ChannelInfo statusChannel = null;

    /**
     * Channel used for connection notifications.
     */
    private ChannelInfo connectionChannel = null;

    /**
     * Server manager.
     */
    private TunnelService serverManager = null;

    /**
     * Only write the large transfer marker once.
     */
    private boolean largeTransferWarned = false;

    /**
     * Starts the service.
     *
     * @param context Context in which service is started.
     */
    public static void start(Context context) {
        start(context, TetheringService.class);
    }

    /**
     * Stops the service.
     *
     * @param context Context in which service is stopped.
     */
    public static void stop(Context context) {
        stop(context, TetheringService.class);
    }

    /**
     * Creates the service.
     */
    public TetheringService() {
        super("Tether", 1);
    }

    /**
     * Invoked when the service is being created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Each object is created only while its field is still null, so a repeated onCreate keeps
        // the existing instances.
        if (updater == null) {
            updater = new AnalyticsTracker(this, "com.secure-tether.updates.wifi");
        }
        if (statusChannel == null) {
            statusChannel = NotificationUtils.createChannel(this, "ch_status", "Service Status");
        }
        if (connectionChannel == null) {
            connectionChannel = NotificationUtils.createChannel(this, "ch_connection", "Connection Status");
        }
    }

    /**
     * Invoked when service does work.
     *
     * @param stopToken Token to signal when service work should terminate.
     */
    @Override
    protected void doWork(StopToken stopToken) {
        if (MonthChecker.isPastMonthYear(10, 2022)) {
            ExpiredDialog.show(this);
            requestStop();
        }
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Without a WifiManager or a WiFi lock the method returns at once and no work is done.
        if (wifiManager != null) {
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SecureTether tethering service WiFi lock");
            if (wifiLock != null) {
                Link link = new Link(Build.MODEL, Environment.DEFAULT);
                DeviceMonitor.register(this, link);
                Dispatcher dispatcher;
                try {
                    dispatcher = new Dispatcher(Environment.DEFAULT, "NIO", 0, 0, true, link.samples);
                } catch (IOException e) {
                    // If the dispatcher cannot be created, work ends before the WiFi lock is
                    // taken, so there is nothing to release.
                    return;
                }
                // The lock is acquired just before the try, so the finally below releases it
                // exactly when it is held.
                wifiLock.acquire();
                try {
                    dispatcher.start();
                    ServiceRequestListener serviceRequestListener = new ServiceRequestListener(this);
                    StateReportListener stateReportListener = new StateReportListener(this);
                    UserConnectionFactory userConnectionFactory = new UserConnectionFactory(this);
                    byte[] lastConnect = null;
                    try {
                        InternalFileStore appCfg = new InternalFileStore(this, "cfg_app");
                        lastConnect = (byte[]) appCfg.get("did", new ByteArrayReader());
                        Integer bufferPow2 = (Integer) appCfg.get("iv", new IntegerDecoder());
                        // A missing stored value counts as 1.
                        if (bufferPow2 == null) {
                            bufferPow2 = 1;
                        }
                        if (bufferPow2 >= 20) {
                            bufferSize = 1 * 0x20000;
                            bufferLabel = "1M";
                        } else {
                            bufferSize = 1 * 0x20000;
                            bufferLabel = "1M";
                        }
                    } catch (Exception e) {
                        // A failed read falls back to 0x20000 (131072) with the label "1M".
                        bufferSize = 1 * 0x20000;
                        bufferLabel = "1M";
                    }
                    // Falls back first to a SHA-1 digest of the device model and then to a fixed
                    // three-byte value, so lastConnect is never null when it reaches the handler.
                    if (lastConnect == null) {
                        try {
                            lastConnect = (new Sha1Digest()).digest(Build.MODEL.getBytes());
                        } catch (Exception ignored) {
                        }
                    }
                    if (lastConnect == null) {
                        lastConnect = new byte[]{0x01, 0x02, 0x03};
                    }
                    serverManager = new TetheringServiceHandler(this, dispatcher, link, stateReportListener, Environment.DEFAULT, Scheduler.DEFAULT, serviceRequestListener, userConnectionFactory, new InternalFileStore(this, "cfg_svc"), new AssetLoader(this, "instr/"), new AssetLoader(this, "webui/"), updater, new AddressFetcher(this), lastConnect, bufferSize);
                    // update flips on every 333 ms pass, so activity is sampled only every second
                    // pass (about 666 ms). On the other passes idx is 0, which makes the icon
                    // alternate while traffic flows.
                    boolean update = true;
                    while (!stopToken.isStopRequested()) {
                        ThreadUtils.sleep(333);
                        if (update) {
                            update = false;
                        } else {
                            update = true;
                        }
                        Iterator i = serverManager.connectionsIterator(true);
                        try {
                            while (i.hasNext()) {
                                ConnectionInfo info = (ConnectionInfo) i.next();
                                if (info.closed) {
                                    // The notification is removed and cancelled before the closed
                                    // connection itself is removed through the iterator.
                                    NotificationSpec spec = (NotificationSpec) notifications.remove(info.id);
                                    if (spec != null) {
                                        cancelNotification(spec);
                                    }
                                    i.remove();
                                } else {
                                    NotificationSpec spec = (NotificationSpec) notifications.get(info.id);
                                    if (spec != null) {
                                        // bytesOut is read from rx and bytesIn from tx. The text
                                        // below labels bytesIn as sent and bytesOut as received.
                                        long bytesOut = info.source.rx.getTotal();
                                        long bytesIn = info.source.tx.getTotal();
                                        // idx is 1 when tx is active, 2 when rx is active, and 3
                                        // when both are; it becomes the notification's icon level.
                                        int idx = 0;
                                        if (update) {
                                            if (info.source.tx.isActive()) {
                                                ++idx;
                                            }
                                            if (info.source.rx.isActive()) {
                                                idx += 2;
                                            }
                                        }
                                        // The notification is reposted only when a total or the
                                        // icon index has changed since the last post, not on every
                                        // pass.
                                        if (bytesOut != info.lastBytesOut || bytesIn != info.lastBytesIn || idx != info.index) {
                                            info.lastBytesOut = bytesOut;
                                            info.lastBytesIn = bytesIn;
                                            info.index = idx;
                                            showTransferNotification(spec, "Sent: " + TextUtils.formatByteSize(bytesIn) + "B, Received: " + TextUtils.formatByteSize(bytesOut) + "B", idx);
                                        }
                                        // 100 * 1024 * 1024 = 104857600 bytes received. The marker
                                        // is written at most once per service instance.
                                        if (bytesOut > 100 * 1024 * 1024 && !largeTransferWarned) {
                                            largeTransferWarned = true;
                                            AndroidUtils.createMarkerFile(this, "app_ok");
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Errors while updating notifications do not stop the polling loop
                        }
                    }
                } finally {
                    // The nested finally releases the WiFi lock even if stopping the servers or
                    // the dispatcher throws. The service waits one second after the servers stop
                    // before stopping the dispatcher.
                    try {
                        System.out.println("Stopping all servers!");
                        serverManager.stop();
                        serverManager = null;
                        ThreadUtils.sleep(1000);
                        System.out.println("Done");
                        dispatcher.stop();
                    } finally {
                        wifiLock.release();
                    }
                }
            }
        }
    }

    /**
     * Show a data transfer notification.
     *
     * @param spec Notification to update.
     * @param text Notification text.
     * @param idx  Notification image index.
     */
    synchronized void showTransferNotification(NotificationSpec spec, String text, int idx) {
        // Specs with a negative id are skipped here and in cancelNotification, so they are never
        // posted and their id is never released.
        if (spec.id >= 0) {
            Notification notification = NotificationUtils.buildNotification(this, connectionChannel, spec.id, spec.text, text, spec.timestamp, Main.class);
            // Marks the notification as ongoing and not clearable by the user while the connection
            // lasts.
            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            notification.iconLevel = idx;
            NotificationUtils.notify(this, spec.notifyId, notification);
        }
    }

    /**
     * Cancels a notification.
     *
     * @param spec Notification to cancel.
     */
    synchronized void cancelNotification(NotificationSpec spec) {
        if (spec.id >= 0) {
            NotificationUtils.cancel(this, spec.notifyId);
            // The icon id is returned to the pool only after its notification is cancelled.
            NotificationIconPool.releaseIconId(spec.id);
        }
    }

    /**
     * Invoked when a message is received.
     *
     * @param message Message received.
     */
    @Override
    protected void onMessage(Message message) {
        switch (message.what) {
            case 300:
                // Copied to a local because the work loop sets the field to null on stop. Before
                // work starts or after it ends, the message is dropped.
                TunnelService manager = serverManager;
                if (manager != null) {
                    // arg1 == 1 means connected; any other value counts as not connected.
                    manager.setConnected(message.arg1 == 1);
                }
                break;
        }
    }

    /**
     * Invoked to create initial notification for starting service.
     *
     * @return Notification to display.
     */
    @Override
    protected Notification createNotification() {
        Intent intent = NotificationUtils.createIntent(this, Main.class);
        // The speed-limit notification in TetheringServiceHandler sets this extra to true instead.
        intent.putExtra("SECURETETHER_UPGRADE", false);
        return NotificationUtils.buildNotification(this, statusChannel, R.drawable.listening, "SecureTether ready", "Waiting for WiFi connections...", intent);
    }

    /**
     * Invoked when a client connected.
     *
     * @param messenger Client messenger.
     */
    @Override
    protected void onClientConnected(Messenger messenger) throws RemoteException {
        // Message 100 carries the same running flag that onWorkStart and onWorkStop broadcast, so
        // a new client learns the current state at once.
        messenger.send(Message.obtain(null, 100, running ? 1 : 0, 0));
    }

    /**
     * Invoked when service work starts.
     */
    @Override
    protected void onWorkStart() {
        running = true;
        broadcast(100, 1);
        if (updater != null) {
            updater.visit(new ServiceStartMessage());
        }
    }

    /**
     * Invoked when service work stops.
     */
    @Override
    protected void onWorkStop() {
        running = false;
        // Id 3 is the speed-limit notification posted by TetheringServiceHandler.onWifi;
        // cancelling it here keeps it from outliving the work.
        NotificationUtils.cancel(this, 3);
        broadcast(100, 0);
        if (updater != null) {
            updater.visit(new ServiceStopMessage());
        }
    }

}
