/*
 * Keeps a fixed set of ten status icons with a static free flag for each. acquireIconId hands out
 * the lowest free icon and marks it taken. When all ten are taken, it returns the last icon
 * without marking it. releaseIconId frees the slot of a matching id and ignores unknown ids.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

public class NotificationIconPool {
	private static final int[] iconResIds = {
			R.drawable.status_icon_0,
			R.drawable.status_icon_1,
			R.drawable.status_icon_2,
			R.drawable.status_icon_3,
			R.drawable.status_icon_4,
			R.drawable.status_icon_5,
			R.drawable.status_icon_6,
			R.drawable.status_icon_7,
			R.drawable.status_icon_8,
			R.drawable.status_icon_9 };

	private static final boolean[] iconFree = {
			true, true, true, true, true, true, true, true, true, true };

	public static int acquireIconId() {
		for (int i = 0; i < iconResIds.length; ++i) {
			if (iconFree[i]) {
				iconFree[i] = false;
				return iconResIds[i];
			}
		}
		return iconResIds[iconResIds.length-1];
	}

	public static void releaseIconId(int iconId) {
		for (int i = 0; i < iconResIds.length; ++i) {
			if (iconResIds[i] == iconId) {
				iconFree[i] = true;
				return;
			}
		}
	}
}
