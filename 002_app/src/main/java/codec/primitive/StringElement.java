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
                bytes = TextUtils.toBytes(value);
            } catch (Exception e) {}
        
            ByteArrayElement.writeBytes(bytes, os);
        }
    }


    public StringElement() {
        super();
    }


    @Override
    public int beginRead() {
        setValue((String)null);
        decoder = new IntegerValue();
        started = true;
        return decoder.start();
    }

    @Override
    public int read(byte[] bytes, int offset, int length) {
        int remaining = 0;
        if (started) {
            remaining = decoder.feed(bytes, offset, length);
            if (remaining <= 0) {
                if (decoder.isDone()) {
                    setValue((String)null);
                    remaining = 0;
                } else {                    
                    started = false;
                    remaining = decoder.result();
                }
            }
        } else {
            decoder = null;
            try {
                setValue(TextUtils.fromBytes(bytes, offset, length));
            } catch (Exception e) {
                setValue((String)null);
            }            
            remaining = 0;
        }
        return remaining;
    }

}
