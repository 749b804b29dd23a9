package app.ui;

import android.view.View;

import app.state.StateMachine;
import nav.NavRoute;

/** notified after user pressed the settings button on the home screen. */
class SettingsClickListener implements View.OnClickListener {
	private final StateMachine callback;
	final HomeScreen parent;
	
	SettingsClickListener(HomeScreen parent, StateMachine callback) {
		this.parent = parent;
		this.callback = callback;
	}
	
	/**
	 * Any click enters the SETTINGS route; the clicked view is not used.
	 */
	@Override
	public void onClick(View v) {
		//go to settings page:
		callback.enterStates(NavRoute.SETTINGS);
	}
	
}
