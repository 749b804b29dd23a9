package frame.ip;

/**
 * Controlled frame type
 *  
 */
public enum FrameType {
    /**
     * FrameEncoder writes a 20-byte IPv4 header before the body.
     */
    IPv4,   // encoded with an ip header
    IPv6,
    PPPCP,  // ppp control protocol
}
