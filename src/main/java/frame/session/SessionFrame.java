package frame.session;

import net.fentarel.ByteSource;

/**
 * Protocol frame
 * 
 */
public interface SessionFrame extends ByteSource {
    /** get frame type */
    SessionType getType2();
}
