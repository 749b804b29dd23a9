/*
 * Encodes a byte array as an integer length prefix followed by the raw bytes, and decodes it in
 * two phases. size2 clears the value and starts a nested integer decoder for the prefix. Each read
 * call either feeds that decoder or, once the length is known, takes the whole payload as one
 * slice. Each read returns how many bytes the caller must pass next, and zero means the value is
 * complete.
 */
package codec.primitive;

import java.io.IOException;
import java.io.OutputStream;
import stream.Encodable;
import value.BytesValue;
import values.IntegerValue;

public abstract class ByteArrayElement extends BytesValue implements Encodable {
    
    private transient IntegerValue decoder;
    private transient boolean reading;    
    
    public ByteArrayElement() {
        super();
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        writeBytes(getBytes(), os);
    }


    /**
     * A null array is written as the null integer marker alone. An empty array gets prefix 0,
     * which encodes differently, so the reader can tell the two apart.
     */
    public static void writeBytes(byte[] bytes, OutputStream os) throws IOException {
        if (bytes == null)  IntegerElement.writeInteger(null, os);
        else {
            IntegerElement.writeInteger(bytes.length, os);
            os.write(bytes);
        }
    }


    @Override
    public int size2() {
        setBytes((byte[])null);
        decoder = new IntegerValue();
        reading = true;
        return decoder.size2();
    }

    @Override
    public int read(byte[] bytes, int offset, int length) {
        int remaining = 0;
        if (reading) {
            remaining = decoder.read(bytes, offset, length);
            if (remaining <= 0) {
                if (decoder.isNull()) {
                    setBytes((byte[])null);
                    remaining = 0;
                } else {                    
                    reading = false;
                    // The decoded length becomes the number of payload bytes the caller must pass
                    // in the next call.
                    remaining = decoder.getInt();
                    // A zero length finishes here with an empty array, because no payload read
                    // will follow.
                    if (remaining == 0) setBytes(new byte[0]);
                }
            }
        } else {
            decoder = null;
            // A slice that covers the whole array is handed to setBytes as it is. Otherwise only
            // the slice is copied out first.
            if (offset == 0 && bytes.length == length) {
                setBytes(bytes);
            } else {
                byte[] copy = new byte[length];
                System.arraycopy(bytes, offset, copy, 0, length);
                setBytes(copy);
            }                        
            remaining = 0;
        }
        return remaining;
    }

}
