package app.ui;

import android.view.View;

import app.state.StateMachine;
import nav.NavRoute;

/** notified after user pressed the help button. */
class HelpClickListener implements View.OnClickListener {
	private final StateMachine callback;
	final HomeScreen parent;
	
	HelpClickListener(HomeScreen parent, StateMachine callback) {
		this.parent = parent;
		this.callback = callback;
	}
	
	/**
	 * Any click enters the HELP route; the clicked view is not used.
	 */
	@Override
	public void onClick(View v) {
		//go to help page:
		callback.enterStates(NavRoute.HELP);
	}
	
}
