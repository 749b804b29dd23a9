/*
 * Writes one Encodable to a stream and closes that stream in a single call.
 */
package codec.io;

import app.util.UtilException;
import java.io.IOException;
import java.io.OutputStream;
import stream.Encodable;

public class Encoder {


    /**
     * Returns the same stream it was given, now closed. An IOException from writing skips the
     * close and is rethrown as an unchecked UtilException.
     */
    public static OutputStream encode(Encodable v, OutputStream out) {
        try {
            v.writeTo(out);        
            out.close();
        } catch (IOException e) {
            throw new UtilException();
        }
        return out;
    }

}
