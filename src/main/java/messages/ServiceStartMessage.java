/*
 * A message of type SERVICE_START with an empty payload.
 */
package messages;

import app.wire.EmptyField;

public class ServiceStartMessage extends EmptyField {
    public ServiceStartMessage() {
        super(MessageType.SERVICE_START);
    }
}
