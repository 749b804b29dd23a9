package frame.session;

/**
 * Controlled frame type
 *  
 */
public enum SessionType {
    IPv4,   // encoded with an ip header
    IPv6,
    /**
     * SessionEncoder prefixes the body with the single byte 17.
     */
    AUTH,
}
