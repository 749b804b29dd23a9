package app.link;

import app.telephony.signal.NetworkType;

/** The mobile radio in use, by the order of {@link NetworkType}. */
public enum RadioTechnology {
    /**
     * fromCode indexes values(), so adding or reordering constants changes which code means what.
     */
    UNKNOWN, GPRS, EDGE, UMTS, CDMA, EVDO_0, EVDO_A, ONE_X_RTT, HSDPA, HSUPA, HSPA, IDEN, EVDO_B, LTE, EHRPD, HSPAP, GSM;

    public static RadioTechnology fromCode(int code) {
        // Codes outside 0 to 16 give UNKNOWN.
        return code >= 0 && code < values().length ? values()[code] : UNKNOWN;
    }
}
