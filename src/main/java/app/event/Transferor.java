/*
 * Declares one transfer call taking two address formatters with versions, an attachment and a
 * factory.
 */
package app.event;

import net.prinemex.AddressFormatter;

public interface Transferor
{
    void transfer(AddressFormatter from, int version, AddressFormatter to, int vesion, Object attachment, SessionFactory factory);
}
