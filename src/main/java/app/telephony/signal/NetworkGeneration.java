/*
 * Coarse generation grouping for network types; toString yields the short label such as "3G".
 */
package app.telephony.signal;

public enum NetworkGeneration {
    UNKNOWN("UNKNOWN"), _2G("2G"), _3G("3G"), _4G("4G");

    public final String label;

    private NetworkGeneration(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
