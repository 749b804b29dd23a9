package net.prinemex;

/**
 * The two ends of a connection: a socket's local and remote {@link HostPort},
 * or a proxied request's client and target.
 */
public class HandshakeState
{
    /**
     * Typed Object, though the constructor only accepts HostPort, so readers cast back.
     */
    public final Object source;
    public final Object second;

    public HandshakeState(HostPort source, HostPort second)
    {
        this.source = source;
        this.second = second;
    }
}
