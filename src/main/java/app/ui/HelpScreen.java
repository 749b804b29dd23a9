/*
 * Singleton navigation page for help. onEnter casts its context to Main and calls enter. enter
 * loads the help layout and then wires three buttons: email and contact get listeners built with
 * Main, and back gets a listener built with the navigator.
 */
package app.ui;

import android.widget.Button;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.R;

import app.state.StateMachine;
import nav.NavPage;

/**
 * Help screen behaviour
 */
public class HelpScreen
    implements NavPage
{

    /**
     * Singleton page
     */
    public static final NavPage INSTANCE = new HelpScreen();

    @Override
    public void onEnter(StateMachine navigator, Object context) {
        // The context must be the Main activity; any other object makes this cast throw
        // ClassCastException.
        enter(navigator, (Main) context);
    }

    @Override
    public void onExit(StateMachine navigator, Object context) {
        exit(navigator, (Main) context);
    }

    /**
     * Private so INSTANCE stays the only page object, reused on every visit.
     */
    private HelpScreen() {
    }

    public void enter(StateMachine navigator, Main main)
    {
        // ~ show view
        main.setContentView( R.layout.help );

        // ~ activate email button
        final Button emailButton = (Button) main.findViewById( R.id.hpEmailButton );
        // setContentView must run first, because findViewById only searches the layout that is
        // currently set.
        emailButton.setOnClickListener( new EmailClickListener( this, main ) );

        // ~ activate the contact button
        final Button contactButton = (Button) main.findViewById( R.id.hpWebFormButton );
        contactButton.setOnClickListener( new ContactClickListener( this, main ) );

        // ~ activate the exit button
        final Button backButton = (Button) main.findViewById( R.id.hpBackButton );
        backButton.setOnClickListener( new BackClickListener( this, navigator ) );
    }

    public void exit(StateMachine navigator, Main main)
    {

    }

}
