package app.ui;

import android.content.DialogInterface;

import app.state.StateMachine;
import nav.NavRoute;

/**
 * Positive-button handler for the warning dialog built in WelcomeNextListener; the dialog and
 * button index are ignored.
 */
class GotItListener implements DialogInterface.OnClickListener {
    private final StateMachine navigator;
    final WelcomeNextListener parent;

    GotItListener(WelcomeNextListener parent, StateMachine navigator) {
        this.parent = parent;
        this.navigator = navigator;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // when the users click "Got it" in the dialog, show "home" page
        navigator.enterStates(NavRoute.HOME);
    }
}
