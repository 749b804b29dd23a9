/*
 * Encodes a string as its UTF-8 bytes in the same length-prefixed form as the byte element, and
 * writes null as the null integer marker. Decoding uses the same two phases: size2 clears the
 * value and starts a length decoder, then the next read turns the payload slice back into a
 * string.
 */
package codec.primitive;

import app.text.TextUtils;
import java.io.IOException;
import java.io.OutputStream;
import stream.Encodable;
import value.StringValue;
import values.IntegerValue;

public abstract class StringElement extends StringValue implements Encodable {
    
    private transient IntegerValue decoder;
    private transient boolean started;
    
    

    public StringElement(String value) {
        super(value);
    }
    

    @Override
    public void writeTo(OutputStream os) throws IOException {
        writeString((String)getValue(), os);
    }


    public static void writeString(String value, OutputStream os) throws IOException {     
        if (value == null)  IntegerElement.writeInteger(null, os);
        else {
            byte[] bytes = null;
            try {
                // If the conversion throws, bytes stays null, and the string goes out as the null
                // marker.
                bytes = TextUtils.toUtf8Bytes(value);
            } catch (Exception e) {}
        
            ByteArrayElement.writeBytes(bytes, os);
        }
    }


    public StringElement() {
        super();
    }


    @Override
    public int size2() {
        setValue((String)null);
        decoder = new IntegerValue();
        started = true;
        return decoder.size2();
    }

    @Override
    public int read(byte[] bytes, int offset, int length) {
        int remaining = 0;
        if (started) {
            remaining = decoder.read(bytes, offset, length);
            if (remaining <= 0) {
                if (decoder.isNull()) {
                    setValue((String)null);
                    remaining = 0;
                } else {                    
                    started = false;
                    remaining = decoder.getInt();
                }
            }
        } else {
            decoder = null;
            // Payload bytes that cannot be decoded leave the value null instead of throwing.
            try {
                setValue(TextUtils.fromUtf8Bytes(bytes, offset, length));
            } catch (Exception e) {
                setValue((String)null);
            }            
            remaining = 0;
        }
        return remaining;
    }

}
