package gallatro;

import frame.ip.Frame;
import net.fentarel.Releasable;

public interface ExpiryFactory {
    Releasable createExpiry(Frame connection, int direction);
}
