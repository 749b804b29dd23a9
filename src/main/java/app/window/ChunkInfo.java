package app.window;

import net.fentarel.ByteSource;

/** A packet's payload with the IPv4 header fields that go out with it. */
public interface ChunkInfo extends ByteSource {

    /** The type of service, as a Byte. */
    Object getKey();

    /** The source address. */
    Object getOwner();

    /** The destination address. */
    Object getValue();

    /** The protocol number. */
    byte getType();

    /** The identification field. */
    int getStart();

    /** The fragment offset in bytes. */
    int getEnd();

    /** Whether the packet may not be fragmented. */
    boolean isValid();
}
