package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import app.asset.InternalFileStore;
import codec2.IntegerSerializer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import ports.PortType;

/** TetheringService as the manifest declares it and Main starts it. */
@RunWith(RobolectricTestRunner.class)
public class TetheringServiceTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The service is built from the START action intent, created, then bound, and only later
     * started, so each phase can be checked on its own.
     */
    @Test(timeout = 60000)
    public void startShowsTheReadyNotificationThenTheBetaExpiryStopsIt() throws Exception {
        // the servers doWork opens take free ports, not the defaults
        InternalFileStore storage = new InternalFileStore(app, "cfg_svc");
        // Besides every port type's config key, the stats port also needs a free port.
        List<String> keys = new ArrayList<>(List.of("statsPort"));
        for (PortType type : PortType.values()) keys.add(type.configKey);
        for (String key : keys) {
            // Port 0 lets the system pick a free loopback port. The probe closes at the end of the
            // try, so the port is free again when the service opens it.
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                storage.put(key, IntegerSerializer.INSTANCE, probe.getLocalPort());
            }
        }
        ServiceController<TetheringService> controller = Robolectric.buildService(TetheringService.class,
                new Intent(app, TetheringService.class).setAction("jma.android.services.ForegroundService.START")).create();
        TetheringService service = controller.get();
        List<String> told = new ArrayList<>();
        // A message with what -1 carries the client's replyTo Messenger. The reply "100/0" shows
        // the service answers a bound client with its current state.
        Message register = Message.obtain(null, -1);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> told.add(m.what + "/" + m.arg1)));
        new Messenger(service.onBind(null)).send(register);
        // The reply is posted to the main looper, so it must be idled before told is read.
        ShadowLooper.idleMainLooper();
        assertEquals("a bound client hears the state", "[100/0]", told.toString());

        controller.startCommand(0, 1);
        Notification ready = Shadows.shadowOf(service).getLastForegroundNotification();
        assertEquals("SecureTether ready", ready.extras.getString(Notification.EXTRA_TITLE));
        // State changes arrive from other threads and are posted to the main looper, so keep
        // idling until all three have landed. The 60 s test timeout bounds this loop.
        while (told.size() < 3) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The state goes from 0 to 1 on ready, then back to 0 when the beta expiry stops the
        // service.
        assertEquals("[100/0, 100/1, 100/0]", told.toString());
        assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
        // Stopping on expiry also opens ExpiredDialog.
        assertEquals(ExpiredDialog.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
