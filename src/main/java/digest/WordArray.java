/*
 * Base class for fixed-size arrays of 32-bit words, where each subclass sets the size through
 * wordCount. It renders the words as hex text and encodes them as a plain run of integers with no
 * count prefix. It decodes them by restarting an integer decoder for each word until wordCount
 * words are read. Equality and hashing go by runtime class and array contents.
 */
package digest;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import stream.Encodable;
import values.IntegerValue;

public abstract class WordArray 
implements Encodable, Serializable {
    
    private static final byte[] hexDigits = "0123456789abcdef".getBytes();
    /**
     * Null until a subclass constructor or decoding sets it.
     */
    public int[] words = null;
    
    private transient IntegerValue decoder;
    private transient int index;
    
    protected abstract int wordCount();

    protected WordArray() {}
    
    @Override
    public String toString() {
        if (words == null) return "null";
        if (words.length == 0) return "";
        
        // Each word takes 8 hex digits plus one separator, minus the separator before the first
        // word. So 16 words need 16 * 9 - 1 = 143 bytes.
        byte[] buffer = new byte[words.length * 9 - 1];
        for (int i=0; i<words.length; i++) {
            int word = words[i];
            if (i > 0) {
                // A newline comes before every eighth word and a space otherwise, so 16 words
                // print as two lines of eight.
                buffer[i * 9 - 1] = ( (i & 7) == 0 ) ? (byte)'\n' : (byte)' ';
            }
            buffer[i * 9 + 0] = hexDigits[(word >> 28) & 0xf];
            buffer[i * 9 + 1] = hexDigits[(word >> 24) & 0xf];
            buffer[i * 9 + 2] = hexDigits[(word >> 20) & 0xf];
            buffer[i * 9 + 3] = hexDigits[(word >> 16) & 0xf];
            buffer[i * 9 + 4] = hexDigits[(word >> 12) & 0xf];
            buffer[i * 9 + 5] = hexDigits[(word >> 8) & 0xf];
            buffer[i * 9 + 6] = hexDigits[(word >> 4) & 0xf];
            buffer[i * 9 + 7] = hexDigits[word & 0xf];
        }
        return new String(buffer);
        
    }


    @Override
    public void writeTo(OutputStream os) throws IOException {
        // Null is written as a single null integer. On reading, that marker ends decoding with
        // words still null.
        if (words == null) IntegerValue.writeValue(null, os);
        else {
            for (int w : words) {
                IntegerValue.writeValue(w, os);
            }
        }
    }


    @Override
    public int size2() {
        decoder = new IntegerValue();
        words = null;
        index = 0;
        return decoder.size2();
    }

    @Override
    public int read(byte[] bytes, int offset, int length) {
        // The shared decoder takes one word at a time; a non-positive return means the current
        // word is complete.
        int remaining = decoder.read(bytes, offset, length);
        if (remaining <= 0) {
            decoder.finish();
            if (decoder.isNull()) {
                decoder = null;
                remaining = 0;
            } else {
                // The array is allocated only at the first decoded word, so a leading null leaves
                // words null.
                if (words == null) words = new int[wordCount()];
                words[index++] = decoder.getInt();
                if (index == words.length) {
                    decoder = null;
                    remaining = 0;
                } else {
                    // More words are still due, so the decoder is restarted and its first byte
                    // count is returned to the caller.
                    remaining = decoder.size2();
                }
            }        
        }
        return remaining;
    }

    @Override
    public void finish() {
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(words);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The classes must match, so two different subclasses never compare equal.
        if (getClass() != obj.getClass())
            return false;
        WordArray other = (WordArray) obj;
        if (!Arrays.equals(words, other.words))
            return false;
        return true;
    }
    
    
    
}
