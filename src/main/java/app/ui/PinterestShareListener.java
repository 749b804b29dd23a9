/*
 * Click handler for the Pinterest share button: it logs share click code 4 when analytics is set,
 * then passes main.updater a Pinterest bookmarklet address with a fixed description and this app's
 * store link.
 */
package app.ui;

import android.view.View;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;

import messages.ShareClickMessage;

/**
 * Intercept pinterest sharing
 */
class PinterestShareListener
    implements android.view.View.OnClickListener
{

    PinterestShareListener(ShareScreen owner, Main main)
    {
        this.owner = owner;
        this.main = main;
    }

    final ShareScreen owner;

    @Override
    public void onClick(View v) {
        // ~ log
        if ( main.analytics != null ) {
            // Only the logging is skipped when analytics is null; the share address is still sent.
            main.analytics.visit(new ShareClickMessage( 4 ));
        }

        // ~ open browser
        main.updater.accept("https://pinterest.com/pin/create/bookmarklet/?description=SecureTether - Tethering meet business class firewall" +
                    "&url=http://play.google.com/store/apps/details?id=" + main.getPackageName());
    }

    private final Main main;

}
