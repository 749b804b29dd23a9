/*
 * Click handler for the Tumblr share button: it logs share click code 5 when analytics is set,
 * then passes main.updater a Tumblr share link for this app's store page, built from
 * main.getPackageName().
 */
package app.ui;

import android.view.View;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;

import messages.ShareClickMessage;

/**
 * Intercept tumblr sharing
 */
class TumblrShareListener
    implements android.view.View.OnClickListener
{

    TumblrShareListener(ShareScreen owner, Main main)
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
            main.analytics.visit(new ShareClickMessage( 5 ));
        }

        // ~ open browser
        main.updater.accept("http://www.tumblr.com/share/link?url=http://play.google.com/store/apps/details?id=" + main.getPackageName());
    }

    private final Main main;

}
