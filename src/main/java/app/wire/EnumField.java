package app.wire;

import net.renvatec.ByteSupplier;

/** A payload holding one constant of an enum, as its ordinal. */
public class EnumField extends TaggedField {
    private final Enum value;

    public EnumField(ByteSupplier kind, Enum value) {
        super(kind);
        this.value = value;
    }

    public int size() {
        return 1;
    }

    public void writeTo(byte[] dst, int off) {
        // The cast keeps the low 8 bits, so only ordinals up to 255 fit.
        dst[off] = (byte) value.ordinal();
    }
}
