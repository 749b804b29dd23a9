/*
 * Click handler tied to the upgrade page: each click passes NavRoute.SHARE to the navigator's
 * enterStates.
 */
package app.ui;

import android.view.View;

import app.state.StateMachine;
import nav.NavRoute;

class ShareClickListener implements View.OnClickListener {
    private final StateMachine navigator;
    final UpgradeScreen parent;

    ShareClickListener(UpgradeScreen parent, StateMachine navigator) {
        this.parent = parent;
        this.navigator = navigator;
    }

    @Override
    public void onClick(View v) {
        navigator.enterStates(NavRoute.SHARE);
    }
}
