package wifi.event;

import app.wifi.p2p.P2pError;
import app.wire.EnumField;
import messages.MessageType;

/** Creating the Wi-Fi Direct group failed, with the reason. */
public class WifiDirectFailedEvent extends EnumField {
    public WifiDirectFailedEvent(P2pError error) {
        super(MessageType.WIFI_DIRECT_FAILED, error);
    }
}
