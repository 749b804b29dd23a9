package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import static com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.MainTest.click;
import static com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.MainTest.dialog;
import static com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.MainTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.View;
import app.billing.Price;
import app.billing.Product;
import app.request.Request;
import app.request.RequestDispatcher;
import app.request.RequestHandler;
import app.request.ResponseHandler;
import org.robolectric.Robolectric;
import upgrade.UpgradeProductFactory;
import android.os.Looper;
import android.os.Messenger;
import android.widget.EditText;
import codec2.StringDecoder;
import java.util.ArrayList;
import java.util.List;
import messages.ProxyHeaderMessage;
import messages.ShareClickMessage;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.CheckBox;
import codec2.BooleanDecoder;
import codec2.BooleanSerializer;
import java.net.InetAddress;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import play.PlayBillingService;
import ports.PortType;
import wifi.event.ScreenChangeEvent;

/** Each page of the host app, used through its real views from Main. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * This reuses MainTest's fields and helpers, so its finish has to run after each test here.
     */
    final MainTest host = new MainTest();

    @After
    public void finish() {
        host.finish();
    }

    Main home() {
        // With the welcome page off, Main opens directly on the home page.
        host.config.put("welcome", BooleanSerializer.INSTANCE, false);
        return host.start(null, null);
    }

    /** What Android tells the app while Wi-Fi Direct is on. */
    void p2pOn() {
        // The broadcast is sticky, so receivers registered after it is sent still get the enabled
        // state.
        host.app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
    }

    @Test
    public void welcomeNextWithTheBoxCheckedShowsTheNoticeThenHome() {
        Main main = host.start(null, null);
        ((CheckBox) main.findViewById(R.id.wHideCheckbox)).setChecked(true);
        // With the hide box checked, Next first shows the notice, and home appears only after it
        // is accepted.
        click(main, R.id.wNextButton);
        AlertDialog notice = dialog();
        assertEquals("IMPORTANT!", Shadows.shadowOf(notice).getTitle().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(main.findViewById(R.id.hTurnOnButton));
        // Accepting the notice stores welcome as false, so later starts skip the welcome page.
        assertEquals(Boolean.FALSE, host.stored("welcome", new BooleanDecoder()));
        // The page change must be the first event recorded.
        assertTrue("the page change is reported", host.events.get(0) instanceof ScreenChangeEvent);
    }

    @Test
    public void homeShowsTheGroupAndTheSetupPagesAddressFromTheServicesPortMessage() throws Exception {
        Main main = home();
        WifiP2pInfo formed = new WifiP2pInfo();
        // The device must be the group owner, since its address is the one shown on the page.
        formed.groupFormed = formed.isGroupOwner = true;
        formed.groupOwnerAddress = InetAddress.getByName("192.168.49.1");
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName("DIRECT-ab-SecureTether-x");
        group.setPassphrase("Pa55word");
        host.app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, formed).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
        ShadowLooper.idleMainLooper();
        assertEquals("DIRECT-ab-SecureTether-x", text(main, R.id.hSSIDLabel));
        assertEquals("Pa55word", text(main, R.id.hKeyLabel));
        // The service's port message for the HTTP port type fills in the setup page's address. A
        // port of -1 means no port was found.
        host.service.broadcast(200, PortType.HTTP.ordinal(), 8899);
        ShadowLooper.idleMainLooper();
        assertEquals("http://192.168.49.1:8899", text(main, R.id.hBrowseLabel));
        host.service.broadcast(200, PortType.HTTP.ordinal(), -1);
        ShadowLooper.idleMainLooper();
        assertEquals("<Failed to find port for instruction server!>", text(main, R.id.hBrowseLabel));
    }

    @Test
    public void turnOnAsksForTheLocationPermissionFirst() {
        Main main = home();
        // Without the location permission, Turn on asks for it before doing anything else.
        click(main, R.id.hTurnOnButton);
        AlertDialog ask = dialog();
        assertEquals("Permissions", Shadows.shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                Shadows.shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** Presses Turn on, with the permission granted and Android's group ready with the given passphrase. */
    Main turnOn(String passphrase) {
        Main main = home();
        // The permission is granted beforehand, so Turn on skips the permission dialog.
        Shadows.shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName("DIRECT-ab-SecureTether-" + android.os.Build.MODEL);
        group.setPassphrase(passphrase);
        // The group info Android reports after creation supplies the passphrase Main inspects.
        Shadows.shadowOf(main.p2pManager).setGroupInfo(main.p2pChannel, group);
        p2pOn();
        click(main, R.id.hTurnOnButton);
        return main;
    }

    @Test
    public void turnOnCreatesTheGroupAndStartsTheService() throws Exception {
        Main main = turnOn("Pa55word");
        ShadowLooper.idleMainLooper();
        assertEquals(TetheringService.class.getName(),
                host.started("jma.android.services.ForegroundService.START").getComponent().getClassName());
        assertEquals("SecureTether service running", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turnOffStopsTheServiceAndTurnsWifiBackOffAsItWas() {
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is off when Main opens and switched on afterwards. Turn off must restore the state
        // Main first saw.
        wifi.setWifiEnabled(false);
        Main main = home();
        wifi.setWifiEnabled(true);
        p2pOn();
        click(main, R.id.hTurnOffButton);
        assertEquals("Stopping SecureTether service...", ShadowToast.getTextOfLatestToast());
        assertEquals(TetheringService.class.getName(),
                host.started("jma.android.services.ForegroundService.STOP").getComponent().getClassName());
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void aPassphraseWithLettersThatAreEasyToMixUpIsRetriedThenShown() {
        // The passphrase contains a lowercase l and a zero but no capital I. The dialog shows only
        // the letters that occur.
        turnOn("Pa55wordl0");
        Dialog letters = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, letters.findViewById(R.id.letterL).getVisibility());
        assertEquals(View.VISIBLE, letters.findViewById(R.id.letter0).getVisibility());
        assertEquals(View.GONE, letters.findViewById(R.id.letterI).getVisibility());
        letters.findViewById(R.id.gotItButton).performClick();
        assertFalse(letters.isShowing());
    }

    @Test
    public void settingsRenameTheNetworkWithinTheUnpaidLengthAndToggleTheWelcomePage() {
        Main main = home();
        click(main, R.id.hSettingsButton);
        EditText name = main.findViewById(R.id.sSuffixEdit);
        name.setText("Kitchen-Phone");
        // An unpaid name is "SecureTether-" plus the suffix, cut to 22 characters: 13 + 9 gives
        // "SecureTether-Kitchen-P".
        assertEquals("  DIRECT-xy-SecureTether-Kitchen-P", text(main, R.id.sNameLabel));
        click(main, R.id.sRenameButton);
        assertEquals("SecureTether-Kitchen-P", host.stored("ssid", new StringDecoder()));
        ((CheckBox) main.findViewById(R.id.sStartWelcomeCheckbox)).setChecked(true);
        // Ticking the box stores the setting at once, with no button press.
        assertEquals(Boolean.TRUE, host.stored("welcome", new BooleanDecoder()));
        click(main, R.id.sBackButton);
        assertNotNull(main.findViewById(R.id.hTurnOnButton));
    }

    @Test
    public void aPaidUserNamesTheNetworkFreelyUpTo22Characters() {
        // "ip" set to true is the same flag a bought tier stores, so the user counts as paid.
        host.config.put("ip", BooleanSerializer.INSTANCE, true);
        Main main = home();
        click(main, R.id.hSettingsButton);
        ((EditText) main.findViewById(R.id.sSuffixEdit)).setText("The-Kitchen-Phone-Upstairs");
        // A paid name is the suffix alone, cut to 22 characters: "The-Kitchen-Phone-Upst".
        assertEquals("  DIRECT-xy-The-Kitchen-Phone-Upst", text(main, R.id.sNameLabel));
        click(main, R.id.sRenameButton);
        assertEquals("The-Kitchen-Phone-Upst", host.stored("ssid", new StringDecoder()));
    }

    /** Clicks the button, and returns the address it opened. */
    String opened(Main main, int button) {
        click(main, button);
        Intent view = Shadows.shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void helpOpensTheSupportLinksAndShareOpensEachSiteWithAnEvent() {
        Main main = home();
        click(main, R.id.hHelpButton);
        assertTrue(opened(main, R.id.hpEmailButton).startsWith("mailto:support@"));
        assertEquals("http://contact.appsupport.example", opened(main, R.id.hpWebFormButton));
        click(main, R.id.hpBackButton);
        main.findViewById(R.id.hSettingsButton).performClick();
        click(main, R.id.sUpgradeButton);
        click(main, R.id.dShareButton);
        int[] buttons = {R.id.shFacebookButton, R.id.shTwitterButton, R.id.shGPlusButton, R.id.shPinterestButton, R.id.shTumblrButton};
        // Every share link has to carry the app's package name.
        for (int button : buttons) assertTrue(opened(main, button).contains(main.getPackageName()));
        // Each of the five share buttons reports one ShareClickMessage.
        assertEquals(5, host.events.stream().filter(e -> e instanceof ShareClickMessage).count());
        click(main, R.id.shBackButton);
        assertNotNull(main.findViewById(R.id.dUpgradeButton));
    }

    @Test
    public void upgradeRefreshesTheStoresPricesAndAnUnpaidBuyEndsInTheErrorDialog() throws Exception {
        PlayBillingService store = new PlayBillingService();
        Main main = host.start(new Intent(host.app, Main.class).putExtra("SECURETETHER_UPGRADE", true), store);
        // With no products listed yet, the unavailable notice is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.dUnavailable).getVisibility());
        MainTest.withTiers(store);
        // Refresh reads the products added after Main started. The third tier, 20 USD, is selected
        // by default.
        click(main, R.id.dRefreshButton);
        assertEquals("5 USD: a fancy coffee", text(main, R.id.dLevel1Label));
        assertEquals("Upgrade for 20 USD...", text(main, R.id.dUpgradeButton));
        click(main, R.id.dLevel4Label);
        assertEquals("Upgrade for 50 USD...", text(main, R.id.dUpgradeButton));
        click(main, R.id.dUpgradeButton);
        assertTrue(Shadows.shadowOf(dialog()).getMessage().toString().startsWith("Google Play payment service unavailable."));
        assertTrue(host.events.get(0) instanceof ProxyHeaderMessage);
        assertTrue(opened(main, R.id.dRateButton).startsWith("market://details?id="));
    }

    @Test
    public void aBoughtTierShowsTheThankYouAndTellsTheServiceToLiftTheThrottle() {
        List<String> told = new ArrayList<>();
        // The handler records each message the app sends the service as "what/arg1".
        Messenger service = new Messenger(new Handler(Looper.getMainLooper(), m -> told.add(m.what + "/" + m.arg1)));
        Intent bind = new Intent(host.app, TetheringService.class);
        // TetheringService is bound to this messenger, so whatever Main sends the service lands in
        // told.
        Shadows.shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.getBinder());
        host.controller = Robolectric.buildActivity(Main.class, new Intent(host.app, Main.class).putExtra("SECURETETHER_UPGRADE", true)).setup();
        Main main = host.controller.get();
        ShadowLooper.idleMainLooper();
        // the store's answer, handed in past PurchaseVerifier: four tiers, the second one bought
        UpgradeProductFactory products = new UpgradeProductFactory(new RequestDispatcher() {
            public void dispatch(Request request, ResponseHandler handler) {
            }

            public void dispatchWithFlag(boolean flag, RequestHandler handler) {
                String[] codes = {"112", "123", "134", "145"};
                for (int i = 0; i < 4; i++) {
                    Product product = new Product("tier" + i, new Price(5 * (i + 1), 2, "USD"), "#" + codes[i] + "#", "");
                    // Only the second of the four tiers is owned.
                    product.owned = i == 1;
                    handler.handleRequest(product);
                }
                handler.onComplete();
            }
        });
        // Main observes the products, so fetch results reach its upgrade page.
        products.addObserver(main, false);
        products.fetch(true, null);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.dThankYou).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.dUpgrade).getVisibility());
        // An owned tier stores "ip" as true, the same flag the paid settings test sets by hand.
        assertEquals(Boolean.TRUE, host.stored("ip", new BooleanDecoder()));
        // The last message to the service has what 300 and arg1 1.
        assertEquals("300/1", told.get(told.size() - 1));
    }
}
