/*
 * A message of type TRANSPORT_WORKING with an empty payload.
 */
package messages;

import app.wire.EmptyField;

public class TransportWorkingMessage extends EmptyField {
    public TransportWorkingMessage() {
        super(MessageType.TRANSPORT_WORKING);
    }
}
