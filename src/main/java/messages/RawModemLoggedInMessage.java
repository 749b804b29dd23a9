/*
 * A message of type RAW_MODEM_LOGGED_IN whose payload is the given string.
 */
package messages;

import app.wire.StringField;

public class RawModemLoggedInMessage extends StringField {
    public RawModemLoggedInMessage(String value) {
        super(MessageType.RAW_MODEM_LOGGED_IN, value);
    }
}
