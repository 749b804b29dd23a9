/*
 * Declares a pull source yielding one decoded frame per nextFrame call.
 */
package app.frame;

import welvaria.CachedByteSlice;
import java.io.IOException;

public interface FrameSource {
    CachedByteSlice nextFrame() throws IOException;
}
