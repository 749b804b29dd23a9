/*
 * A message of type SERVICE_STOP with an empty payload.
 */
package messages;

import app.wire.EmptyField;

public class ServiceStopMessage extends EmptyField {
    public ServiceStopMessage() {
        super(MessageType.SERVICE_STOP);
    }
}
