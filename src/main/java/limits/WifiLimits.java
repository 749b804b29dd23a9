package limits;

/** Lengths of the Wi-Fi Direct network name: at most 22 characters after "DIRECT-xy-". */
public class WifiLimits {

    /** Length of the "SecureTether-" prefix an unpaid name carries. */
    public static final int PREFIX_LENGTH = 13;

    /** Characters an unpaid user may choose after the prefix (22 - 13). */
    public static final int LONG_NAME_LENGTH = 9;
}
