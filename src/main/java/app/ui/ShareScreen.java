/*
 * Singleton navigation page for sharing. onEnter casts its context to Main and calls enter. enter
 * sets the share layout first, because each findViewById searches that layout, and then wires five
 * share buttons and a back button. Each share listener gets this page and Main, logs its own click
 * code, and passes a share address to Main's updater. The back listener gets the navigator and
 * calls exitState.
 */
package app.ui;

import android.widget.Button;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.R;

import app.state.StateMachine;
import nav.NavPage;

/**
 * Share page behaviour
 */
public class ShareScreen
    implements NavPage
{

    /**
     * Singleton page
     */
    public static final NavPage INSTANCE = new ShareScreen();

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
     * Private so INSTANCE is the only ShareScreen.
     */
    private ShareScreen() {
    }

    public void enter(StateMachine navigator, Main main)
    {
        // ~ show view
        main.setContentView( R.layout.share );

        // ~ share buttons
        final Button facebookButton = (Button) main.findViewById( R.id.shFacebookButton );
        facebookButton.setOnClickListener( new FacebookShareListener( this, main ) );
        final Button twitterButton = (Button) main.findViewById( R.id.shTwitterButton );
        twitterButton.setOnClickListener( new TwitterShareListener( this, main ) );
        final Button gplusButton = (Button) main.findViewById( R.id.shGPlusButton );
        gplusButton.setOnClickListener( new GooglePlusShareListener( this, main ) );
        final Button pinterestButton = (Button) main.findViewById( R.id.shPinterestButton );
        pinterestButton.setOnClickListener( new PinterestShareListener( this, main ) );
        final Button tumblrButton = (Button) main.findViewById( R.id.shTumblrButton );
        tumblrButton.setOnClickListener( new TumblrShareListener( this, main ) );

        // ~ activate the back button
        final Button backButton = (Button) main.findViewById( R.id.shBackButton );
        // Back is the only button here that gets the navigator rather than Main.
        backButton.setOnClickListener( new ShareBackListener( this, navigator ) );
    }

    public void exit(StateMachine navigator, Main main)
    {

    }
}
