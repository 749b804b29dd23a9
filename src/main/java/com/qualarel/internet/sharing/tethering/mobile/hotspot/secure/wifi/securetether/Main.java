/*
 * Runs the app's main screen. The first route resolution opens the config and service stores,
 * billing, analytics and purchase checking, sets up Wi-Fi Direct when the platform allows it,
 * fills in a missing SSID and install marker, and picks the starting route. prepareStart binds
 * TetheringService and registers a Wi-Fi Direct connection listener, and cleanupStop undoes both.
 * onItems receives the product results, records the tiers and passes the hotspot flag to the
 * service through setWifiEnabled. Wi-Fi Direct callbacks update the volatile group fields and post
 * UI tasks to the main thread, and onPeerChanged logs an analytics event whenever a peer address
 * is added or removed.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import analytics.AnalyticsTracker;
import androidutil.AndroidUtils;
import app.array.ArrayIterable;
import billing.BillingTask;
import billing.StoreType;
import app.callbacks.ItemsListener;
import net.StringConsumer;
import wifi.event.WifiClientConnectEvent;
import wifi.event.WifiDirectOnEvent;
import app.asset.InternalFileStore;
import nav.NavRoute;
import wifi.p2p.P2pCallback;
import wifi.p2p.PeerDevice;
import wifi.p2p.PeerStatus;
import wifi.p2p.WifiP2pHelper;
import ports.PortListener;
import ports.PortManager;
import net.renvatec.PayloadVisitor;
import purchase.PurchaseVerifier;
import app.selection.EnumSelectionActivity;
import codec2.BooleanDecoder;
import codec2.BooleanSerializer;
import codec2.IntegerDecoder;
import codec2.IntegerSerializer;
import codec2.StringSerializer;
import app.service.ServiceClient;
import app.state.StateMachine;
import app.storage.Storage;
import app.system.Action;
import timing2.Task;
import updater.StringUpdater;
import upgrade.UpgradeProduct;
import upgrade.UpgradeProductFactory;
import upgrade.UpgradeProductIds;
import upgrade.UpgradeTier;
import util.Equality;
import app.wifi.p2p.P2pHelper;
import app.wifi.p2p.P2pResult;

/**
 * Main activity for the SecureTether app.
 */

public class Main extends EnumSelectionActivity implements ItemsListener, P2pCallback {
    public Storage wifiConfig;
    public StringConsumer updater;
    public Task billing;
    public PayloadVisitor analytics;
    public Map settings;

    public boolean wifiEnabled;
    /**
     * Mirrors the boolean stored under "ip" in wifiConfig; setWifiEnabled keeps the field and the
     * stored value in step.
     */
    public boolean hotspotOn;
    public UpgradeProductFactory keyStore;
    /**
     * Upgrade tiers indexed by their level; stays null until onItems has received a tier for every
     * product id.
     */
    public UpgradeTier[] ipAddresses;
    public Refreshable tetherTask;
    /**
     * Install marker saved under "iv"; it is read once, or seeded and saved, in resolveRoute.
     */
    public Integer ivValue;
    public int bufferSize;
    public String bufferLabel;

    /**
     * Action returned by the last Wi-Fi Direct listener registration; cleanupStop performs it and
     * then clears it.
     */
    private Action registration = null;

    public PortListener portListener = null;

    StatusListener statusListener = null;

    // WFD-SPECIFIC VARIABLES (WIFI DIRECT TETHERING)

    public WifiP2pManager p2pManager = null;
    public WifiP2pManager.Channel p2pChannel = null;

    /**
     * Addresses of peers currently present; the set only changes in onPeerChanged, and its
     * add/remove results decide whether an event is logged.
     */
    private final Set peerNames =
            Collections.synchronizedSet(new HashSet());

    private final ServiceClient serviceClient =
            new MainHandler(this);

    /**
     * Group state written by the Wi-Fi Direct callbacks; volatile so that a write made on one
     * thread is visible on others.
     */
    volatile boolean connected = false;
    volatile String groupName = null;
    volatile String groupMac = null;
    volatile InetAddress groupOwnerAddress = null;

    @Override
    protected Enum resolveEnum(final StateMachine stateMachine, final Bundle bundle) {
        return resolveRoute(stateMachine, bundle);
    }

    @Override
    protected Object createSelector() {
        return this.getSelf();
    }

    protected Main getSelf() {
        return this;
    }

    protected NavRoute resolveRoute(final StateMachine stateMachine, final Bundle bundle) {
        try {
            // Any exception here is swallowed so that the rest of the setup still runs.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (final Exception x) {
            // Do nothing
        }
        this.wifiConfig = new InternalFileStore(this, "cfg_app");
        this.updater = new StringUpdater(this);
        this.billing = new BillingTask(this, StoreType.GOOGLE_PLAY);
        this.analytics = new AnalyticsTracker(this, "com.secure-tether.updates.wifi");
        this.settings =
                new PortManager(
                        new InternalFileStore(this, "cfg_svc")).getPorts();
        this.ipAddresses = null; // Set by onItems
        // Reads the saved hotspot flag; a missing value yields false.
        this.hotspotOn =
                this.wifiConfig.get("ip", new BooleanDecoder())
                        == Boolean.TRUE;
        this.tetherTask = null;
        this.keyStore =
                new UpgradeProductFactory(
                        new PurchaseVerifier(
                            this,
                            "YOUR_GOOGLE_PLAY_LICENSE_KEY",
                            "",
                            new ArrayIterable(UpgradeProductIds.productIds)));
        this.keyStore.addObserver(this, false);
        // The activity registered itself as an observer on the previous line, so its onItems
        // receives the products.
        this.keyStore.fetch(true, null);
        stateMachine.addListener(new ServiceCallback(this));

        P2pResult p2pResult =
                P2pHelper.initialize(this);
        // On failure both Wi-Fi Direct fields stay null, and prepareStart then skips listener
        // registration.
        if (p2pResult.success) {
            this.p2pManager = p2pResult.manager;
            this.p2pChannel = p2pResult.channel;
        }

        // Defaults to showing the welcome route; it is false only when a saved "welcome" value is
        // Boolean.FALSE.
        boolean welcome =
                this.wifiConfig.contains("welcome") ?
                        this.wifiConfig.get("welcome", new BooleanDecoder()) !=
                                Boolean.FALSE :
                        true;

        this.ivValue =
                (Integer) this.wifiConfig.get("iv", new IntegerDecoder());

        // With no saved marker, a config that already has an "ssid" gets 19, otherwise the current
        // version code; the value is saved so later launches reuse it.
        if (this.ivValue == null) {
            this.ivValue =
                    this.wifiConfig.contains("ssid") ?
                            19 :
                            AndroidUtils.getVersionCode(this);
            this.wifiConfig.put("iv", IntegerSerializer.INSTANCE, this.ivValue);
        }

        if (this.ivValue >= 20) {
            this.bufferSize = 1024 * 128;
            this.bufferLabel = "1M";
        } else {
            this.bufferSize = 1024 * 128;
            this.bufferLabel = "1M";
        }

        // Wi-Fi configuration

        if (!this.wifiConfig.contains("ssid")) {
            String ssid =
                    this.hotspotOn ?
                            Build.MODEL :
                            "SecureTether-" + Build.MODEL;
            // Caps the name at 22 characters; for example, "SecureTether-" plus a 12-character
            // model gives 25 characters, so only the first 22 are kept.
            if (ssid.length() > 22) {
                ssid = ssid.substring(0, 22);
            }
            this.wifiConfig.put("ssid", StringSerializer.INSTANCE, ssid, false);
            this.wifiConfig.put("nssid", BooleanSerializer.INSTANCE, true, true);
        }

        // Determine initial route

        NavRoute r;
        Intent intent = this.getIntent();
        // An upgrade extra opens UPGRADE directly, with HOME set as the default route.
        if (intent != null
                && intent.getBooleanExtra(
                "SECURETETHER_UPGRADE", false)) {
            this.setDefaults(new NavRoute[]{NavRoute.HOME});
            r = NavRoute.UPGRADE;
        } else {
            r = !welcome ? NavRoute.HOME : NavRoute.WELCOME;
        }
        return r;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        if (intent != null
                && intent.getBooleanExtra(
                "SECURETETHER_UPGRADE", false
        )) {
            // A later intent carrying the upgrade extra selects HOME and then UPGRADE on the
            // running activity.
            this.setSelected(new NavRoute[]{NavRoute.HOME, NavRoute.UPGRADE});
        }
    }

    public void setWifiEnabled(boolean wifiEnabled) {
        // The service is always sent message 300 with 1 or 0, even when the value has not changed.
        this.serviceClient.send(
                300, wifiEnabled ? 1 : 0);
        // Saves only on a real change; a failed write is ignored, so the in-memory flag still
        // holds the new value.
        if (wifiEnabled != this.hotspotOn) {
            this.hotspotOn = wifiEnabled;
            try {
                this.wifiConfig.put("ip", BooleanSerializer.INSTANCE, wifiEnabled);
            } catch (final Exception x) {
                // Fall through
            }
        }
    }

    @Override
    protected void prepareStart() {
        this.serviceClient.bind(this, TetheringService.class, true);

        // Reloads the service ports on each start and merges them into settings; keys missing from
        // the fresh map keep their old values.
        this.settings.putAll(
                new PortManager(
                        new InternalFileStore(this, "cfg_svc")).getPorts());


        // Runs the action from any earlier registration before registering again.
        if (this.registration != null) {
            this.registration.perform();
        }
        if (this.p2pManager != null) {
            this.registration =
                    WifiP2pHelper.registerConnectionListener(
                            this, this.p2pManager,
                            this.p2pChannel, this
                    );
        }
    }

    @Override
    protected void prepareRestart() {
    }

    @Override
    protected void prepareResume() {
    }

    @Override
    protected void preparePause() {
    }

    @Override
    protected void cleanupStop() {
        if (this.registration != null) {
            this.registration.perform();
            this.registration = null;
        }
        this.serviceClient.unbind(this);
    }

    @Override
    protected void cleanupDestroy() {
    }

    // ----

    @Override
    public void onItems(final Collection items) {
        // Slots are indexed by tier level, so a level at or beyond the number of product ids
        // throws, and a repeated level keeps the last item.
        UpgradeTier[] products = new UpgradeTier[UpgradeProductIds.productIds.length];
        boolean anyPurchased = false;
        for (Object obj : items) {
            UpgradeProduct item = (UpgradeProduct)obj;
            if (item instanceof UpgradeTier) {
                products[((UpgradeTier)item).level] = (UpgradeTier)item;
                anyPurchased |= item.isLoaded();
            }
        }
        // For example, with three product ids and items for levels 0 and 2, slot 1 stays null, so
        // allReady is false and ipAddresses is left unchanged.
        boolean allReady = true;
        for (UpgradeTier product: products) {
            allReady &= product != null;
        }
        if (allReady) {
            this.ipAddresses = products;
        }
        // The hotspot flag is pushed once every tier is known, or earlier as soon as any tier
        // reports isLoaded.
        if (allReady || anyPurchased) {
            this.setWifiEnabled(anyPurchased);
        }
        // Refreshes the tether task whenever tiers are known, including tiers kept from an earlier
        // call.
        if (this.ipAddresses != null) {
            Refreshable task = this.tetherTask;
            if (task != null) {
                task.refresh();
            }
        }
    }

    @Override
    protected void prepareInteraction() {
    }

    @Override
    public void onDisconnected() {
        // Checking and clearing connected means repeated disconnect callbacks post only one task.
        if (this.connected) {
            this.connected = false;
            AndroidUtils.runOnMainThread(new DelayedDisconnectTask(this));
        }
    }

    @Override
    public void onGroupOwnerChanged(final InetAddress address) {
        if (this.connected) {
            this.connected = false;
            AndroidUtils.runOnMainThread(new DisconnectTask(this));
        }
    }

    @Override
    public void onGroupChanged(
        final String groupName,
        final String groupMac,
        final String passphrase,
        final String ownerName,
        final InetAddress address
    ) {
        // Counts as a new connection when not yet connected or when the group name, MAC or owner
        // address differs; the passphrase is not compared.
        if (!this.connected
            || !Equality.equal(this.groupName, groupName)
                   || !Equality.equal(this.groupMac, groupMac)
                   || !Equality.equal(this.groupOwnerAddress, address)) {
            this.groupName = groupName;
            this.groupMac = groupMac;
            this.groupOwnerAddress = address;
            this.connected = true;
            if (this.analytics != null) {
                this.analytics.visit(
                    new WifiDirectOnEvent(groupName, ownerName, address));
            }
            AndroidUtils.runOnMainThread(new ConnectedTask(this));
        }
    }

    @Override
    public void onPeerChanged(final PeerDevice peer) {
        // An event is logged only when the set really changes, so repeated reports for the same
        // peer are not logged twice.
        if (peer.status == PeerStatus.GONE) {
            if (peerNames.remove(peer.address)) {
                if (this.analytics != null) {
                    this.analytics.visit(
                            new WifiClientConnectEvent(false, peer.address)
                    );
                }
            }
        } else if (peerNames.add(peer.address)) {
            if (this.analytics != null) {
                this.analytics.visit(
                        new WifiClientConnectEvent(true, peer.address)
                );
            }
        }
    }

    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
        // A null listener only clears the field; a non-null one gets a status update posted on the
        // main thread.
        if (listener != null) {
            AndroidUtils.runOnMainThread(
                    new StatusUpdateTask(this));
        }
    }
}
