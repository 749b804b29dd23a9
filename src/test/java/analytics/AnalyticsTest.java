package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.ReferrerReceiver;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.StartApp;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.UpdateService;
import com.sun.net.httpserver.HttpServer;
import bitset.Uint52;
import fileio.FileCodec;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import messages.InstallReferrerMessage;
import messages.RateClickMessage;
import messages.ServiceStartMessage;
import net.renvatec.Block;
import net.renvatec.BlockBundle;
import net.renvatec.Payload;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Events queued through the manifest's UpdateProvider and posted when UpdateService's alarm runs. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * The tracker reaches the event queue through this authority.
     */
    static final String AUTHORITY = "com.secure-tether.updates.wifi";

    final Context context = RuntimeEnvironment.getApplication();
    final LinkedBlockingQueue<byte[]> posted = new LinkedBlockingQueue<>();
    HttpServer server;

    /** A loopback endpoint that answers each post with the given status and body. */
    void serve(int status, String answer) throws Exception {
        // Port 0 picks any free loopback port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/r", exchange -> {
            posted.add(exchange.getRequestBody().readAllBytes());
            byte[] body = answer.getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points the uploader at the local server; stop clears it so tests do not share it.
        System.setProperty("securetether.updates", "http://127.0.0.1:" + server.getAddress().getPort() + "/r");
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
        System.clearProperty("securetether.updates");
    }

    /**
     * Plain search for part in data starting at from; -1 when absent.
     */
    static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) j++;
            if (j == part.length) return i;
        }
        return -1;
    }

    /**
     * The alarm intent carries the current backoff in milliseconds.
     */
    static Intent alarm(int backoff) {
        return new Intent().putExtra("curBackoff", backoff);
    }

    @Test(timeout = 30000)
    public void queuedEventsArePostedInOrderWhenTheAlarmRuns() throws Exception {
        // the server hands out a client id: two base-36 numbers that add up to 2^49 - 1
        serve(200, Long.toString(5, 36) + " " + Long.toString(562949953421306L, 36));
        AnalyticsTracker tracker = new AnalyticsTracker(context, AUTHORITY);
        Payload[] events = {new ServiceStartMessage(), new RateClickMessage(), new InstallReferrerMessage("utm_source=test")};
        for (Payload event : events) tracker.visit(event);
        tracker.stopSession();

        new UpdateService().onReceive(context, alarm(10000));
        byte[] body = posted.poll(20, TimeUnit.SECONDS);
        // A body is the character '1' followed by the Base64 bundle.
        assertEquals('1', body[0]);
        byte[] bundle = Base64.getDecoder().decode(new String(body, 1, body.length - 1, StandardCharsets.US_ASCII));
        int at = 0;
        for (Payload event : events) {
            // Each search starts at the last match, so events must appear in the order visited; at
            // > 0 also rules out a match at index 0.
            at = indexOf(bundle, Block.encodeMessage(0, event), at);
            assertTrue(event.getClass().getSimpleName() + " in order", at > 0);
        }
    }

    @Test(timeout = 30000)
    public void aRefusedPostIsRetriedWithADoubledBackoff() throws Exception {
        serve(500, "no");
        AnalyticsTracker tracker = new AnalyticsTracker(context, AUTHORITY);
        tracker.visit(new RateClickMessage());
        tracker.stopSession();

        new UpdateService().onReceive(context, alarm(10000));
        assertTrue(posted.poll(20, TimeUnit.SECONDS) != null);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Waits up to 5 s (500 × 10 ms) for nextRun to clear before reading the scheduled alarm.
        for (int i = 0; i < 500 && UpdateAlarmReceiver.nextRun != null; i++) Thread.sleep(10);
        Intent next = Shadows.shadowOf(Shadows.shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // The refused post doubles the backoff from 10000 to 20000.
        assertEquals(20000, next.getIntExtra("curBackoff", 0));
    }

    @Test(timeout = 30000)
    public void theAppsEventsArePostedOnceItIsInTheBackground() throws Exception {
        serve(200, Long.toString(5, 36) + " " + Long.toString(562949953421306L, 36));
        StartApp.host();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        main.get().analytics.visit(new RateClickMessage());
        // Pausing and stopping puts the app in the background, which should release its queued
        // events.
        main.pause().stop();
        new UpdateService().onReceive(context, alarm(10000));
        assertTrue(posted.poll(20, TimeUnit.SECONDS) != null);
        main.destroy();
    }

    @Test
    public void sessionAndQueuedPagesSurviveARestart() throws Exception {
        File sessionFile = new File(context.getFilesDir(), "t.cfg"), pageFile = new File(context.getFilesDir(), "t.upd");
        SessionState session = new SessionState(sessionFile);
        // One id is taken before saving, so the restored counter next yields 1.
        session.nextEventId();
        session.recordEvent(1234567L);
        SessionState restored = (SessionState) FileCodec.readFile(sessionFile, new SessionStateReader(sessionFile));
        assertEquals(Long.valueOf(1234567L), restored.getOldestEvent());
        assertEquals(1, restored.nextEventId());

        byte[] event = Block.encodeMessage(7, new RateClickMessage());
        new PageStore(pageFile).putPage(7, new byte[][] {event});
        PageStore pages = (PageStore) FileCodec.readFile(pageFile, new PageStoreFactory(pageFile));
        BlockBundle out = new BlockBundle(new Uint52(5));
        pages.serializeChanges(out);
        assertTrue(indexOf(out.encode(), event, 0) > 0);
    }

    @Test
    public void theReferrerBroadcastRecordsItsReferrer() {
        // The extra is URL-encoded; the receiver stores it decoded.
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dshare%26utm_content%3DT12");
        new ReferrerReceiver().onReceive(context, broadcast);
        assertEquals("utm_source=share&utm_content=T12",
                PreferenceManager.getDefaultSharedPreferences(context).getString("com.android.vending.INSTALL_REFERRER", null));
    }
}
