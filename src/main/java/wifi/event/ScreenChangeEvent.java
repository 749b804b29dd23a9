package wifi.event;

import app.wire.EnumField;
import messages.MessageType;

/** The page of the app (a nav.NavRoute) that is now shown. */
public class ScreenChangeEvent extends EnumField {
    public ScreenChangeEvent(Enum route) {
        // The route enum is the message's field.
        super(MessageType.SCREEN_CHANGE, route);
    }
}
