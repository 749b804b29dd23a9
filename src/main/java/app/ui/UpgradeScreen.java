/*
 * Singleton navigation page for the pay-what-you-want upgrade. enter loads the upgrade layout and
 * writes a caption that depends on whether P2pHelper reports device-name support. It then builds
 * four price options that share one selected-level holder and one label updater for the upgrade
 * button. Next it installs a StatusRefresher as main.tetherTask and calls refresh only when
 * main.ipAddresses is set; otherwise it shows only the unavailable panel. exit sets
 * main.tetherTask back to null.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.R;

import app.holder.ObjectHolder;
import app.state.StateMachine;
import app.wifi.p2p.P2pHelper;
import nav.NavPage;

/**
 * Upgrade page behaviour
 */
public class UpgradeScreen
    implements NavPage
{

    /**
     * Singleton page
     */
    public static final NavPage INSTANCE = new UpgradeScreen();

    @Override
    public void onEnter(StateMachine navigator, Object context) {
        // Throws ClassCastException if the context is not Main.
        enter(navigator, (Main) context);
    }

    @Override
    public void onExit(StateMachine navigator, Object context) {
        exit(navigator, (Main) context);
    }

    /**
     * Private so INSTANCE is the only UpgradeScreen, shared across visits.
     */
    private UpgradeScreen() {
    }

    public void enter(StateMachine navigator, Main main)
    {
        // ~ show view
        main.setContentView( R.layout.upgrade );

        // ~ populate caption
        if ( P2pHelper.supportsSetDeviceName(main.p2pManager) ) {
            ( (TextView) main.findViewById( R.id.dUpgradeCaption ) ).setText( "Pick your own price to remove the\n~\u200a" + main.bufferLabel + "bps speed limit and unlock\nshorter WiFi network names:" );
        } else {
            ( (TextView) main.findViewById( R.id.dUpgradeCaption ) ).setText( "Pick your own price to remove\nthe ~\u200a" + main.bufferLabel + "bps speed limit:" );
        }

        // ~ get bottom button
        final Button upgradeButton = (Button) main.findViewById( R.id.dUpgradeButton );

        // ~ all list levels
        final PriceLabelUpdater labelUpdater = new PriceLabelUpdater(this, upgradeButton);
        // This holder is passed to every option view and to the upgrade button's RowClickListener,
        // so all of them share one selected index. It starts at 2, the third option, priced at 20
        // USD.
        final ObjectHolder selectedLevelId = new ObjectHolder( 2 );
        // The array goes to each constructor while it is still partly filled: when levelViews[0]
        // is built, slots 1 to 3 are still null.
        final SpeedOptionView[] levelViews = new SpeedOptionView[4];
        // Arguments per option, in order: group, icon and label ids; a shared drawable and the
        // option's own face drawable; the shared holder; its index, which matches its array slot;
        // its price text; and the shared label updater.
        levelViews[0] = new SpeedOptionView( main, levelViews, R.id.dLevel1Group, R.id.dLevel1Icon, R.id.dLevel1Label, R.drawable.content, R.drawable.smile, selectedLevelId, 0, "5 USD", labelUpdater );
        levelViews[1] = new SpeedOptionView( main, levelViews, R.id.dLevel2Group, R.id.dLevel2Icon, R.id.dLevel2Label, R.drawable.content, R.drawable.wink, selectedLevelId, 1, "10 USD", labelUpdater );
        levelViews[2] = new SpeedOptionView( main, levelViews, R.id.dLevel3Group, R.id.dLevel3Icon, R.id.dLevel3Label, R.drawable.content, R.drawable.bigsmile, selectedLevelId, 2, "20 USD", labelUpdater );
        levelViews[3] = new SpeedOptionView( main, levelViews, R.id.dLevel4Group, R.id.dLevel4Icon, R.id.dLevel4Label, R.drawable.content, R.drawable.kiss, selectedLevelId, 3, "50 USD", labelUpdater );

        // ~ purchase req callback
        final PurchaseCallback purchaseCallback = new PurchaseCallback( this, main );

        // ~ status refresh task
        main.tetherTask = new StatusRefresher( this, main, levelViews );
        // Without IP addresses the refresher is still stored in main.tetherTask but is not run
        // here. The upgrade and thank-you panels are hidden and only the unavailable panel is
        // shown.
        if ( main.ipAddresses != null ) {
            main.tetherTask.refresh();
        } else {
            main.findViewById( R.id.dUpgrade ).setVisibility( View.GONE );
            main.findViewById( R.id.dThankYou ).setVisibility( View.GONE );
            main.findViewById( R.id.dUnavailable ).setVisibility( View.VISIBLE );
        }

        // ~ listen on bottom button click
        upgradeButton.setOnClickListener( new RowClickListener( this, main, selectedLevelId, purchaseCallback ) );

        // ~ listen on refresh button click
        final Button refreshButton = (Button) main.findViewById( R.id.dRefreshButton );
        // The listener names differ from the button names. Refresh uses StartClickListener and the
        // rate button uses StopClickListener, both built with Main. Share and back use
        // ShareClickListener and NavigateClickListener, both built with the navigator.
        refreshButton.setOnClickListener( new StartClickListener( this, main ) );

        // ~ listen on rate button click
        final Button unsubscribeButton = (Button) main.findViewById( R.id.dRateButton );
        unsubscribeButton.setOnClickListener( new StopClickListener( this, main ) );

        // ~ listen on share button click
        final Button shareButton = (Button) main.findViewById( R.id.dShareButton );
        shareButton.setOnClickListener( new ShareClickListener( this, navigator ) );

        // ~ listen on back click
        final Button backButton = (Button) main.findViewById( R.id.dBackButton );
        backButton.setOnClickListener( new NavigateClickListener( this, navigator ) );
    }

    public void exit(StateMachine navigator, Main main)
    {
        // Clears the refresher installed by enter once the page is left.
        main.tetherTask = null;
    }

    /**
     * One suffix per option index 0 to 3, in the same order as the prices 5, 10, 20 and 50 USD.
     */
    static final String[] levelLabels = new String[] {
        ": a fancy coffee",
        ": a fast food dinner",
        ": a healthy dinner",
        ": a dinner for two"
    };

    /**
     * Starts at FALSE and is separate from the per-visit selectedLevelId built in enter. Because
     * the page is a singleton, this holder persists across visits.
     */
    final ObjectHolder selectedLevel = new ObjectHolder( Boolean.FALSE );
}
