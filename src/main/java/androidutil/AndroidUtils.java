/*
 * Static helpers for Android device and app state: package version, posting to the main thread,
 * current connectivity and battery state, a device description, toasts, wake locks and marker
 * files in private storage. Most lookups swallow any Throwable and return null or -1, so callers
 * must handle those values. runOnMainThread keeps one Handler for the main looper in fields
 * guarded by LOCK, and showToast depends on it.
 */
package androidutil;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.io.FileOutputStream;

import app.net.AddressCallback;
import app.system.BatteryInfo;
import app.system.ChargeStatus;
import app.text.TextUtils;

public class AndroidUtils {

	public static int getVersionCode(Context context) {
		// -1 is returned when both version lookups fail.
		int tmp = -1;
		try {
			tmp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Throwable t) {
			// Falls back to getLongVersionCode, cast down to int, when reading the versionCode
			// field throws.
			try {
				tmp = (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
			} catch (Throwable t2) {
			}
		}
		return tmp;
	}

	public static void runOnMainThread(Runnable runnable) {
		Looper l = Looper.getMainLooper();
		// With no main looper the runnable is silently dropped.
		if (l != null) {
			synchronized (LOCK) {
				// The Handler is rebuilt only when the main looper differs from the cached one, so
				// repeated calls reuse a single Handler.
				if (cachedLooper != l) {
					cachedLooper = l;
					mainHandler = new Handler(l);
				}
			}
			mainHandler.post(runnable);
		}
	}

	public static boolean isMainThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}

	/**
	 * Guards cachedLooper and mainHandler, which runOnMainThread always sets together.
	 */
	private static final Object LOCK = new Object();
	private static Looper cachedLooper = null;
	private static Handler mainHandler = null;

	public static NetworkInfo getNetworkInfo(Context context) {
		try {
			// Registering a null receiver returns the last sticky broadcast for the filter without
			// subscribing, so this reads the current connectivity state once.
			Intent i = context.getApplicationContext().registerReceiver(null,
					new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			if (i != null && ("android.net.conn.CONNECTIVITY_CHANGE".equals(i
					.getAction())) && (i.hasExtra("networkInfo"))) {
				return (NetworkInfo) i.getParcelableExtra("networkInfo");
			}
		} catch (Throwable t) {
		}
		return null;
	}

	public static BatteryInfo getBatteryStatus(Context context) {
		try {
			// Same sticky-broadcast read as getNetworkInfo, here for the battery state that
			// BatteryInfo parses.
			Intent batteryStatus = context.getApplicationContext()
					.registerReceiver(
							null,
							new IntentFilter("android.intent.action.BATTERY_CHANGED"));
			if ((batteryStatus != null)
					&& ("android.intent.action.BATTERY_CHANGED"
							.equals(batteryStatus.getAction()))) {
				return new BatteryInfo(batteryStatus);
			}
		} catch (Throwable localThrowable) {
		}
		return null;
	}

	public static boolean isMetered(NetworkInfo info) {
		// A null info counts as metered; only Wi-Fi, Ethernet and Bluetooth connections count as
		// unmetered.
		return (info == null)
				|| ((info.getType() != ConnectivityManager.TYPE_WIFI)
						&& (info.getType() != ConnectivityManager.TYPE_ETHERNET) && (info
							.getType() != ConnectivityManager.TYPE_BLUETOOTH));
	}

	public static boolean isNotCharging(BatteryInfo info) {
		// A null info counts as not charging; CHARGING and FULL both count as charging.
		return (info == null)
				|| ((info.getChargeStatus() != ChargeStatus.CHARGING) && (info
						.getChargeStatus() != ChargeStatus.FULL));
	}

	public static String getDeviceDescription() {
		// Builds text such as "Android v<release> (<max heap>B) on <model> (<product>)"; the
		// product is added only when it differs from the model, and replaces the model when the
		// model is empty.
		StringBuilder sb = new StringBuilder();
		if ((Build.VERSION.RELEASE != null)
				&& (Build.VERSION.RELEASE.length() > 0)) {
			sb.append("Android v");
			sb.append(Build.VERSION.RELEASE);
			sb.append(" (");
		} else {
			sb.append("Android (");
		}
        sb.append(TextUtils.formatByteSize(Runtime.getRuntime().maxMemory()));
        sb.append("B)");
        if ((Build.MODEL != null) && (Build.MODEL.length() > 0)) {
            sb.append(" on ");
            sb.append(Build.MODEL);
            if ((Build.PRODUCT != null) && (Build.PRODUCT.length() > 0)
                    && (!Build.MODEL.equals(Build.PRODUCT))) {
                sb.append(" (");
                sb.append(Build.PRODUCT);
                sb.append(")");
            }
        } else if ((Build.PRODUCT != null) && (Build.PRODUCT.length() > 0)) {
            sb.append(" on ");
            sb.append(Build.PRODUCT);
        }
        return sb.toString();
    }
	
	public static void fetchPublicAddress(AddressCallback callback) {
		// The callback runs later, on the main thread, once AddressFetchTask finishes.
		new AddressFetchTask(callback).execute();
	}

    public static PowerManager.WakeLock newWakeLock(Context context, int flags, String what) {
        // "power" is the value of Context.POWER_SERVICE.
        PowerManager pm = (PowerManager)context.getSystemService("power");
        return pm.newWakeLock(flags, what);
    }
    
    public static void showToast(Context context, String text, int duration) {
		// Posted to the main thread because a toast has to be shown from a looper thread.
		AndroidUtils.runOnMainThread(new ToastRunnable(context, text, duration));
    }

    // true selects the long toast duration
    public static void showToastWithLength(Context context, String text, boolean longDuration) {
    	// 1 and 0 are the values of Toast.LENGTH_LONG and Toast.LENGTH_SHORT.
    	showToast(context, text, longDuration?1:0);
    }

    public static void createMarkerFile(Context context, String name) {
		// An empty or null name creates nothing, matching hasMarkerFile, which reports false for
		// such names.
		if (name == null || name.length() == 0)
			return;
		try {
			// Mode 0 is Context.MODE_PRIVATE, so an existing marker is overwritten; any I/O error
			// is ignored and leaves no marker.
			final FileOutputStream f = context.openFileOutput(name, 0);
			try {
				f.write(1);
			} finally {
				f.close();
			}
		} catch (Exception ignored) {
		}
	}

	public static boolean hasMarkerFile(Context context, String name) {
		if (name == null || name.length() == 0)
			return false;
		for (String f : context.fileList()) {
			// Names are compared case-insensitively against every file in the app's private
			// directory.
			if (name.equalsIgnoreCase(f))
				return true;
		}
		return false;
	}    
}
