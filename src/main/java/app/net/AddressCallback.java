/*
 * Callback interface whose single method is handed an InetAddress.
 */
package app.net;

import java.net.InetAddress;

public interface AddressCallback
{
    void onAddress(final InetAddress address);
}
