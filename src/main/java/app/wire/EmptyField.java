package app.wire;

import net.renvatec.ByteSupplier;

/** A payload that is its kind alone. */
public class EmptyField extends TaggedField {

    public EmptyField(ByteSupplier kind) {
        super(kind);
    }

    public EmptyField(byte kind) {
        super(kind);
    }

    /**
     * Only the kind goes out; writeTo writes no bytes.
     */
    public int size() {
        return 0;
    }

    public void writeTo(byte[] dst, int off) {
    }
}
