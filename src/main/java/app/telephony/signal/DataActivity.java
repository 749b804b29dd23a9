/*
 * Decodes raw data activity codes into states, each carrying flags for sending, receiving and
 * link-down so callers can test direction without a switch.
 */
package app.telephony.signal;

public enum DataActivity {
    IDLE(false, false, false),
    SENDING(true, false, false),
    RECEIVING(false, true, false),
    SENDING_AND_RECEIVING(true, true, false),
    LINK_DOWN(false, false, true),
    /**
     * UNKNOWN shares IDLE's all-false flags, so flag checks alone can't tell the two apart.
     */
    UNKNOWN(false, false, false);

    public final boolean sending;
    public final boolean receiving;
    public final boolean linkDown;

    private DataActivity(boolean sending, boolean receiving, boolean linkDown) {
        this.sending = sending;
        this.receiving = receiving;
        this.linkDown = linkDown;
    }

    /**
     * Code 1 gives RECEIVING, 2 gives SENDING, 3 both and 4 LINK_DOWN; 0 is IDLE and anything
     * else, e.g. 7, falls to UNKNOWN.
     */
    public static DataActivity fromCode(int dataActivity) {
        DataActivity da;
        switch (dataActivity) {
            case 0:
                da = IDLE;
                break;
            case 1:
                da = RECEIVING;
                break;
            case 2:
                da = SENDING;
                break;
            case 3:
                da = SENDING_AND_RECEIVING;
                break;
            case 4:
                da = LINK_DOWN;
                break;
            default:
                da = UNKNOWN;
        }

        return da;
    }
}
