package app.ui;

import android.view.View;

import app.state.StateMachine;
import nav.NavRoute;

/** navigates to the upgrade page when called. */
class UpgradeClickListener implements View.OnClickListener {
	private final StateMachine callback;
	
	UpgradeClickListener(SettingsPage parent, StateMachine callback) {
		this.parent = parent;
		this.callback = callback;
	}

	final SettingsPage parent;
	/**
	 * Every click enters the UPGRADE route, whatever view was pressed.
	 */
	@Override
	public void onClick(View v) {
		//go to next page:
		callback.enterStates(NavRoute.UPGRADE);
	}
	
}
