package wifi.event;

import app.wire.TaggedField;
import codec.wire.VarInts;
import messages.MessageType;

/** A peer joined (or left) the Wi-Fi Direct group: the flag, then its address. */
public class WifiClientConnectEvent extends TaggedField {
    private final boolean connected;
    private final String address;

    public WifiClientConnectEvent(boolean connected, String address) {
        super(MessageType.WIFI_CLIENT_CONNECT);
        this.connected = connected;
        this.address = address;
    }

    public int size() {
        // Must match writeTo: one flag byte, then the encoded address.
        return 1 + VarInts.sizeOfString(address);
    }

    public void writeTo(byte[] dst, int off) {
        dst[off] = (byte) (connected ? 1 : 0);
        VarInts.writeString(address, dst, off + 1);
    }
}
