package app.ui;

/** status of wifi on the device. */
enum WifiState {
	/**
	 * Order runs from wifi off up to a created group.
	 */
	WIFI_OFF, WIFI_ON, WIFI_P2P_ON, GROUP_CREATED
}
