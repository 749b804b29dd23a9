/*
 * Click handler tied to the upgrade page: each click calls exitState on the navigator, leaving the
 * current navigation state.
 */
package app.ui;

import android.view.View;

import app.state.StateMachine;

class NavigateClickListener implements View.OnClickListener {
    private final StateMachine navigator;
    final UpgradeScreen parent;

    NavigateClickListener(UpgradeScreen parent, StateMachine navigator) {
        this.parent = parent;
        this.navigator = navigator;
    }

    @Override
    public void onClick(View v) {
        navigator.exitState();
    }
}
