/*
 * Click handler for the Facebook share button: it logs a share click with code 1 when
 * main.analytics exists, then passes main.updater a Facebook sharer address that carries this
 * app's store page link, built from main.getPackageName().
 */
package app.ui;

import android.view.View;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;

import messages.ShareClickMessage;

/**
 * Intercept facebook sharing
 */
class FacebookShareListener
    implements android.view.View.OnClickListener
{

    FacebookShareListener(ShareScreen owner, Main main)
    {
        this.owner = owner;
        this.main = main;
    }

    final ShareScreen owner;

    @Override
    public void onClick(View v) {
        // ~ log
        if ( main.analytics != null ) {
            // Analytics can be null, so only the logging step is skipped; the share address is
            // still passed to the updater. Each of the five share listeners sends its own code
            // from 1 to 5.
            main.analytics.visit(new ShareClickMessage( 1 ));
        }

        // ~ open browser
        main.updater.accept("https://www.facebook.com/sharer/sharer.php?m2w&s=100&p[url]=http://play.google.com/store/apps/details?id=" + main.getPackageName());
    }

    private final Main main;

}
