package app.wire;

import app.text.TextUtils;
import net.renvatec.ByteSupplier;

/** A payload holding a text, as UTF-8. */
public class StringField extends TaggedField {
    private final byte[] value;

    public StringField(ByteSupplier kind, String value) {
        super(kind);
        // A null text becomes an empty payload; the bytes are made once so size and writeTo agree.
        this.value = value == null ? new byte[0] : TextUtils.toUtf8Bytes(value);
    }

    public int size() {
        return value.length;
    }

    public void writeTo(byte[] dst, int off) {
        System.arraycopy(value, 0, dst, off, value.length);
    }
}
