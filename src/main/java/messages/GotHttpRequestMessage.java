/*
 * A message of type GOT_HTTP_REQUEST with an empty payload.
 */
package messages;

import app.wire.EmptyField;

public class GotHttpRequestMessage extends EmptyField {
    public GotHttpRequestMessage() {
        super(MessageType.GOT_HTTP_REQUEST);
    }
}
