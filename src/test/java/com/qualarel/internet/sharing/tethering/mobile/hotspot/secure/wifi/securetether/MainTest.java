package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import app.asset.InternalFileStore;
import app.storage.Storage;
import codec.wire.StreamDecoder;
import codec2.BooleanSerializer;
import java.util.ArrayList;
import java.util.List;
import net.renvatec.Payload;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import play.PlayBillingService;
import purchase.PurchaseVerifier;
import upgrade.UpgradeTier;

/** The host app as the manifest starts it: its first page, its stores and its upgrade products. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The store file Main itself reads, so a test can set values here before Main starts.
     */
    final Storage config = new InternalFileStore(app, "cfg_app");
    final List<Payload> events = new ArrayList<>();
    ActivityController<Main> controller;
    TetheringService service;

    /** Closes Main as Android does, so that the app counts as in the background again. */
    @After
    public void finish() {
        // controller stays null when a test never started Main, so there is nothing to close.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Starts Main, with Google Play's billing service (the stand-in) and TetheringService bound as Android binds them. */
    Main start(Intent intent, PlayBillingService store) {
        if (store != null) {
            // This binds the billing intent, addressed to the Play Store package, to the given
            // store, so Main talks to it instead of the real service.
            Intent bind = new Intent(PurchaseVerifier.BIND).setPackage("com.android.vending");
            Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", "billing"), store);
        }
        // The service is kept so that tests can send messages to Main as the service does.
        service = StartApp.host();
        controller = Robolectric.buildActivity(Main.class, intent).setup();
        ShadowLooper.idleMainLooper();
        // analytics is swapped only after setup and the idle, so events holds only what the test
        // itself causes.
        controller.get().analytics = events::add;
        return controller.get();
    }

    /** A value as the app stored it, read afresh. */
    Object stored(String key, StreamDecoder decoder) {
        // A fresh store reads the file, so this shows what Main actually persisted.
        return new InternalFileStore(app, "cfg_app").get(key, decoder);
    }

    /** The service intent started with the given action. */
    Intent started(String action) {
        // findFirst().get() throws when no service was started with that action, which fails the
        // test.
        return Shadows.shadowOf(app).getAllStartedServices().stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }

    /** Lists the four upgrade tiers in the store, as the app's store listing names them. */
    static PlayBillingService withTiers(PlayBillingService store) throws Exception {
        // Each title carries its code between '#' signs. Prices are given in micros, for example 5
        // USD is 5 * 1000000 = 5000000.
        String[] codes = {"112", "123", "134", "145"};
        int[] prices = {5, 10, 20, 50};
        for (int i = 0; i < 4; i++) {
            store.addProduct("com.securetether.upgrade_" + prices[i], "Upgrade #" + codes[i] + "#", "SecureTether",
                    prices[i] * 1000000L, "USD");
        }
        return store;
    }

    static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static void click(Main main, int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aFirstStartShowsTheWelcomePageAndBindsTheService() {
        Main main = start(null, null);
        assertNotNull(main.findViewById(R.id.wNextButton));
        String service = new ComponentName(app, TetheringService.class).getClassName();
        assertTrue(Shadows.shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent() != null && service.equals(i.getComponent().getClassName())));
        // Stopping Main has to release exactly one service binding.
        int bound = Shadows.shadowOf(app).getBoundServiceConnections().size();
        controller.pause().stop();
        assertEquals(bound - 1, Shadows.shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void withTheWelcomePageTurnedOffItOpensOnHome() {
        config.put("welcome", BooleanSerializer.INSTANCE, false);
        Main main = start(null, null);
        assertNull(main.findViewById(R.id.wNextButton));
        // With no group formed yet, the key label shows a placeholder.
        assertEquals("<start tethering...>", text(main, R.id.hKeyLabel));
    }

    @Test
    public void theUpgradeIntentOpensTheUpgradePageOverHome() {
        Main main = start(new Intent(app, Main.class).putExtra("SECURETETHER_UPGRADE", true), null);
        assertTrue(text(main, R.id.dUpgradeCaption).startsWith("Pick your own price"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.dUnavailable).getVisibility());
        main.onBackPressed();
        assertNotNull(main.findViewById(R.id.hTurnOnButton));
    }

    @Test
    public void theStandInStoreLeavesEveryTierUnpaidEvenWithAPurchaseTheKeyDoesNotVerify() throws Exception {
        PlayBillingService store = withTiers(new PlayBillingService());
        // This purchase carries a signature the app's key does not accept, so it must not unlock
        // its tier.
        store.addPurchase("com.securetether.upgrade_20", "order-1", "c2lnbmVk");
        Main main = start(null, store);
        // main.ipAddresses holds one UpgradeTier per listed product, here four.
        assertEquals(4, main.ipAddresses.length);
        for (UpgradeTier tier : main.ipAddresses) assertFalse(tier.isLoaded());
        assertFalse(main.hotspotOn);
    }
}
