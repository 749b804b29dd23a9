package app.window;

/** A whole IPv4 packet put together from its fragments. */
public class MatchResult {
    /**
     * The packet is data[offset] up to data[offset + length - 1].
     */
    public byte[] data;
    public int offset, length;
}
