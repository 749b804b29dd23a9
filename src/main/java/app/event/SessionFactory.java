/*
 * Builds the TcpChannel for a listener; callers use reset when no buffer exists yet.
 */
package app.event;

import app.buffer2.TcpChannel;

public interface SessionFactory
{
    TcpChannel createBuffer(SessionListener listener);


    void reset();
}
