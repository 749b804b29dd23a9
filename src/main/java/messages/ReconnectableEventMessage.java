/*
 * A RECONNECTABLE_EVENT message whose payload is the given ReconnectReason value.
 */
package messages;

import app.wire.EnumField;

public class ReconnectableEventMessage extends EnumField {
    public ReconnectableEventMessage(ReconnectReason reason) {
        super(MessageType.RECONNECTABLE_EVENT, reason);
    }
}
