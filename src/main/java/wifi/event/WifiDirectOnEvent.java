package wifi.event;

import java.net.InetAddress;

import app.wire.TaggedField;
import codec.wire.VarInts;
import messages.MessageType;

/** The Wi-Fi Direct group is up: its name, its owner's name and address. */
public class WifiDirectOnEvent extends TaggedField {
    private final String groupName;
    private final String ownerName;
    private final String address;

    public WifiDirectOnEvent(String groupName, String ownerName, InetAddress address) {
        super(MessageType.WIFI_DIRECT_ON);
        this.groupName = groupName;
        this.ownerName = ownerName;
        // A missing address is kept as null.
        this.address = address == null ? null : address.getHostAddress();
    }

    public int size() {
        // Must equal the bytes writeTo writes, in the same order.
        return VarInts.sizeOfString(groupName) + VarInts.sizeOfString(ownerName) + VarInts.sizeOfString(address);
    }

    public void writeTo(byte[] dst, int off) {
        // writeString returns the bytes it wrote, which advance the offset.
        off += VarInts.writeString(groupName, dst, off);
        off += VarInts.writeString(ownerName, dst, off);
        VarInts.writeString(address, dst, off);
    }
}
