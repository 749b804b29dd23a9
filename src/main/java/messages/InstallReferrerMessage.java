/*
 * A message of type INSTALL_REFERRER whose payload is the given string.
 */
package messages;

import app.wire.StringField;

public class InstallReferrerMessage extends StringField {
    public InstallReferrerMessage(String referrerLink) {
        super(MessageType.INSTALL_REFERRER, referrerLink);
    }
}
