/*
 * Maps ConnectivityManager's integer network type codes onto a smaller set of kinds.
 */
package app.link;

import android.net.ConnectivityManager;

/** The kind of network the phone is on, from {@link ConnectivityManager}'s type codes. */
public enum NetworkType {
    MOBILE, WIFI, WIMAX, BLUETOOTH, ETHERNET, VPN, OTHER;

    public static NetworkType fromCode(int type) {
        // TYPE_MOBILE and TYPE_MOBILE_DUN both fold into MOBILE, and any unlisted code, including
        // other mobile subtypes, gives OTHER, so fromCode never returns null.
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
                return MOBILE;
            case ConnectivityManager.TYPE_WIFI:
                return WIFI;
            case ConnectivityManager.TYPE_WIMAX:
                return WIMAX;
            case ConnectivityManager.TYPE_BLUETOOTH:
                return BLUETOOTH;
            case ConnectivityManager.TYPE_ETHERNET:
                return ETHERNET;
            case ConnectivityManager.TYPE_VPN:
                return VPN;
            default:
                return OTHER;
        }
    }
}
