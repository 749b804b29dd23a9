/*
 * Click handler tied to the help page: each click calls exitState on the navigator it was given,
 * leaving the current navigation state.
 */
package app.ui;

import android.view.View;

import app.state.StateMachine;

class BackClickListener implements View.OnClickListener {
    final HelpScreen parent;
    private final StateMachine navigator;

    BackClickListener(HelpScreen parent, StateMachine navigator) {
        this.parent = parent;
        this.navigator = navigator;
    }

    @Override
    public void onClick(View view) {
        navigator.exitState();
    }
}
