/*
 * Singleton navigation page for the welcome layout. onEnter inflates the layout and wires the next
 * button to a WelcomeNextListener that holds the navigator; onExit does nothing because nothing
 * was registered on the activity.
 */
package app.ui;

import android.widget.Button;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.R;
import app.state.StateMachine;
import nav.NavPage;

// manage the "welcome" page
public class WelcomeScreen implements NavPage {
    /**
     * Private, so INSTANCE remains the only instance.
     */
    private WelcomeScreen() {
    }

    public final static NavPage INSTANCE = new WelcomeScreen();

    @Override
    public void onEnter(StateMachine navigator, Object context) {
        final Main activity = (Main) context;
        activity.setContentView(R.layout.welcome);
        final Button next = (Button) activity.findViewById(R.id.wNextButton);

        next.setOnClickListener(new WelcomeNextListener(this, activity, navigator));
    }

    @Override
    public void onExit(StateMachine navigator, Object context) {
    }
}
