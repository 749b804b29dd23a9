/*
 * A message of type PAGE_LOAD whose payload is the given page name.
 */
package messages;

import app.wire.StringField;

public class PageLoadMessage extends StringField {
    public PageLoadMessage(String pageName) {
        super(MessageType.PAGE_LOAD, pageName);
    }
}
