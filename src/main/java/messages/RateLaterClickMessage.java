/*
 * A message of type RATE_LATER_CLICK with an empty payload.
 */
package messages;

import app.wire.EmptyField;

public class RateLaterClickMessage extends EmptyField {
    public RateLaterClickMessage() {
        super(MessageType.RATE_LATER_CLICK);
    }
}
