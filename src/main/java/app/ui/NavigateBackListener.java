/*
 * Back-button handler for the settings page: any click calls exitState on the navigator it was
 * built with.
 */
package app.ui;

import android.view.View;

import app.state.StateMachine;

/**
* Generic back navigation
*/
class NavigateBackListener
    implements View.OnClickListener
{

    NavigateBackListener(SettingsPage owner, StateMachine navigator)
    {
        this.owner = owner;
        this.navigator = navigator;
    }

    /**
     * Stored but not read by onClick.
     */
    final SettingsPage owner;

    @Override
    public void onClick(View view) {
        navigator.exitState();
    }

    private final StateMachine navigator;

}
