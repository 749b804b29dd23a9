/*
 * Click handler for the Google+ share button: it logs share click code 3 when analytics is set,
 * then passes main.updater a Google+ share address for this app's store page, built from
 * main.getPackageName().
 */
package app.ui;

import android.view.View;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;

import messages.ShareClickMessage;

/**
 * Intercept Google+ sharing
 */
class GooglePlusShareListener
    implements android.view.View.OnClickListener
{

    GooglePlusShareListener(ShareScreen owner, Main main)
    {
        this.owner = owner;
        this.main = main;
    }

    final ShareScreen owner;

    @Override
    public void onClick(View v) {
        // ~ log
        if ( main.analytics != null ) {
            // Logging is skipped when main.analytics is null, but the updater call below still
            // runs.
            main.analytics.visit(new ShareClickMessage( 3 ));
        }

        // ~ open browser
        main.updater.accept("https://plus.google.com/share?url=http://play.google.com/store/apps/details?id=" + main.getPackageName());
    }

    private final Main main;

}
