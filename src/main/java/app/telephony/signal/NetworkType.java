/*
 * Catalogue of cellular network types, each tagged with a NetworkGeneration and a display label
 * that toString returns. fromCode turns a TelephonyManager network type code into one of these,
 * and SignalMonitor stores the result with the latest connection state for its listeners. The
 * mapping goes through named constants in a switch, not ordinals, so reordering or adding enum
 * constants does not change which code maps where.
 */
package app.telephony.signal;

import android.telephony.TelephonyManager;

public enum NetworkType {
    /**
     * UNKNOWN is also the result for any unmatched code, including TelephonyManager's own unknown
     * type.
     */
    UNKNOWN(NetworkGeneration.UNKNOWN, "UNKNOWN"),
    GPRS(NetworkGeneration._2G, "GPRS"),
    EDGE(NetworkGeneration._2G, "EDGE"),
    UMTS(NetworkGeneration._3G, "UMTS"),
    /**
     * Generation tags don't follow the family: CDMA and 1xRTT are 2G while the EvDo revisions and
     * EHRPD are 3G.
     */
    CDMA(NetworkGeneration._2G, "CDMA"),
    EVDO_0(NetworkGeneration._3G, "CDMA - EvDo rev. 0"),
    EVDO_A(NetworkGeneration._3G, "CDMA - EvDo rev. A"),
    ONE_X_RTT(NetworkGeneration._2G, "CDMA - 1xRTT"),
    HSDPA(NetworkGeneration._3G, "HSDPA"),
    HSUPA(NetworkGeneration._3G, "HSUPA"),
    HSPA(NetworkGeneration._3G, "HSPA"),
    IDEN(NetworkGeneration._2G, "iDEN"),
    EVDO_B(NetworkGeneration._3G, "CDMA - EvDo rev. B"),
    LTE(NetworkGeneration._4G, "LTE"),
    EHRPD(NetworkGeneration._3G, "CDMA - eHRDP"),
    HSPAP(NetworkGeneration._3G, "HSPA+"),
    GSM(NetworkGeneration._2G, "GSM");

    public final NetworkGeneration generation;
    public final String label;

    private NetworkType(NetworkGeneration generation, String label) {
        this.generation = generation;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Case labels are compile-time constants copied into this class, so matching needs no lookup
     * at run time; e.g. TelephonyManager.NETWORK_TYPE_HSPAP gives HSPAP, whose label prints as
     * "HSPA+" and whose generation is 3G.
     */
    public static NetworkType fromCode(int networkType) {
        NetworkType nt;

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                nt = GPRS;
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                nt = EDGE;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                nt = UMTS;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                nt = CDMA;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                nt = EVDO_0;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                nt = EVDO_A;
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                nt = ONE_X_RTT;
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                nt = HSDPA;
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                nt = HSUPA;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                nt = HSPA;
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                nt = IDEN;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                nt = EVDO_B;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                nt = LTE;
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                nt = EHRPD;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                nt = HSPAP;
                break;
            case TelephonyManager.NETWORK_TYPE_GSM:
                nt = GSM;
                break;
            default:
                nt = UNKNOWN;
        }

        return nt;
    }
}
