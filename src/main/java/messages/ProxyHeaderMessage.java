/*
 * Packs an int and a boolean into one flags value: value times 2, plus 1 when the flag is set. The
 * flags go out alone as DONATE_CLICK, or followed by a port and a host name as DONATE_CLICK_LONG.
 * Example: value 5 with flag true gives flags 11.
 */
package messages;

import app.wire.TaggedField;
import codec.wire.VarInts;

public class ProxyHeaderMessage extends TaggedField {
    private final int flags;
    private final String hostName;
    private final int port;

    public ProxyHeaderMessage(int value, boolean flag) {
        super(MessageType.DONATE_CLICK);

        this.flags = value * 2 + (flag ? 1 : 0);
        this.hostName = null;
        this.port = 0;
    }

    public ProxyHeaderMessage(int value, boolean flag, String host, int port) {
        super(MessageType.DONATE_CLICK_LONG);

        this.flags = value * 2 + (flag ? 1 : 0);
        this.hostName = host;
        this.port = port;
    }

    public void writeTo(byte[] target, int offset) {
        if (hostName == null) {
            VarInts.writeVarInt7(flags, target, offset);
        } else {
            // Each write returns the number of bytes it used, so offset moves past the flags and
            // then the port before the string is written.
            offset += VarInts.writeVarInt7(flags, target, offset);
            offset += VarInts.writeVarInt28(port, target, offset);
            VarInts.writeString(hostName, target, offset);
        }
    }

    public int size() {
        return hostName == null ? 1 : 5 + VarInts.sizeOfString(hostName);
    }
}
