/*
 * A message of type RATE_CLICK with an empty payload.
 */
package messages;

import app.wire.EmptyField;

public class RateClickMessage extends EmptyField {
    public RateClickMessage() {
        super(MessageType.RATE_CLICK);
    }
}
