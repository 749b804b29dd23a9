/*
 * Uses the same length-prefixed byte encoding as the plain byte element, but over a chunked buffer
 * inherited from ByteArrayBuffer, and it can also be cancelled. writeTo emits total + pos as the
 * length and then the chunk contents. Decoding resets the buffer, reads the length through a
 * nested integer decoder, and then resets the buffer to the payload slice. cancel only raises a
 * flag, which isCancelled reports.
 */
package codec.primitive;

import app.buffer.ByteArrayBuffer;
import app.holder.ValueProvider;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import stream.Encodable;
import util.event.Cancellable;
import values.IntegerValue;

public abstract class ChunkedElement 
extends ByteArrayBuffer 
implements Encodable, Cancellable, ValueProvider, Serializable {
    
    private transient IntegerValue decoder;
    private transient boolean reading;    
    /**
     * This field is transient, so a deserialized element always starts out not cancelled.
     */
    private transient boolean finished = false;
 
    public ChunkedElement() {
        super();
    }
    
    public ChunkedElement(byte[] bytes) {
        super(bytes);
    }
    
    

    @Override
    public boolean isCancelled() {
        return finished;
    }

    @Override
    public void cancel() {
        finished = true;
    }
    
    
    
    @Override
    public void writeTo(OutputStream os) throws IOException {
        if (this.isNull()) {
            IntegerElement.writeInteger(null, os);
        } else {
            // The prefix must match the bytes written below. So total has to equal the combined
            // length of the chunks written in full, and pos counts the used bytes of the last
            // chunk when it is non-zero.
            IntegerElement.writeInteger(total + pos, os);
            if (chunks.size() == 0) return;
            // A non-zero pos means the last chunk is only partly filled, so only its first pos
            // bytes are sent. With pos 0, every chunk is sent whole.
            if (pos != 0) {
                for (int i=0; i<chunks.size()-1; i++) {
                    os.write((byte[]) chunks.get(i));
                }
                os.write((byte[]) chunks.get(chunks.size()-1), 0, pos);
            } else {
                for (int i=0; i<chunks.size(); i++) {
                    os.write((byte[]) chunks.get(i));
                }
            }
        }
    }


    @Override
    public int size2() {
        this.reset((byte[])null);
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
                    this.reset((byte[])null);
                    remaining = 0;
                } else {                    
                    reading = false;
                    // The decoded length becomes the byte count the caller must supply in the next
                    // read.
                    remaining = decoder.getInt();
                }
            }
        } else {
            decoder = null;
            // A slice that covers the whole array goes to reset as it is. A partial slice is
            // copied out first.
            if (offset == 0 && bytes.length == length) {
                this.reset(bytes);
            } else {
                byte[] copy = new byte[length];
                System.arraycopy(bytes, offset, copy, 0, length);
                this.reset(copy);
            }                        
            remaining = 0;
        }
        return remaining;
    }
    
}
