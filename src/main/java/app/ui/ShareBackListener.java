/*
 * Back-button handler for the share page: every click calls exitState on the navigator passed in.
 */
package app.ui;

import android.view.View;

import app.state.StateMachine;

/**
* Generic back navigation
*/
class ShareBackListener
    implements android.view.View.OnClickListener
{

    ShareBackListener(ShareScreen owner, StateMachine navigator)
    {
        this.owner = owner;
        this.navigator = navigator;
    }

    final ShareScreen owner;

    @Override
    public void onClick(View view) {
        navigator.exitState();
    }

    private final StateMachine navigator;

}
