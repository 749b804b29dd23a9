package frame.ip;

import net.fentarel.ByteSource;

/**
 * Protocol frame
 * 
 */
public interface Frame extends ByteSource {
    /** get frame type */
    FrameType getType3();
    /** get protocol code */
    int getCode();
}
