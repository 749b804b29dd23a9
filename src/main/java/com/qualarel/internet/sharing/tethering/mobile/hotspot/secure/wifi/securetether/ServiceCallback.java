package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import app.state.ChangeListener;
import nav.NavRoute;
import wifi.event.ScreenChangeEvent;

/**
 * Callback for navigation route changes.
 */
class ServiceCallback implements ChangeListener {

    final Main main;

    /**
     * Invoked when a state changes.
     *
     * @param value   New value.
     * @param visible Whether activity is visible.
     */
    @Override
    public void onChange(Object value, boolean visible) {
        notifyRoute((NavRoute) value, visible);
    }

    /**
     * Creates the callback.
     *
     * @param main Main activity.
     */
    ServiceCallback(Main main) {
        this.main = main;
    }

    /**
     * Reports a route change.
     *
     * @param state   New route.
     * @param visible Whether activity is visible.
     */
    public void notifyRoute(NavRoute state, boolean visible) {
        if (main.analytics != null) {
            main.analytics.visit(new ScreenChangeEvent(state));
        }
    }
}
