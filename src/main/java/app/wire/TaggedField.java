package app.wire;

import net.renvatec.ByteSupplier;
import net.renvatec.Payload;

/** A payload of the given kind whose subclass writes its fields. */
public abstract class TaggedField implements Payload {
    private final byte kind;

    protected TaggedField(ByteSupplier kind) {
        // The supplier is asked once; the kind is then fixed.
        this(kind.next());
    }

    protected TaggedField(byte kind) {
        this.kind = kind;
    }

    public byte getKind() {
        return kind;
    }

    /**
     * Neither extra layout is used by the subclasses shown here.
     */
    public boolean hasExtraByte() {
        return false;
    }

    public boolean hasWideField() {
        return false;
    }
}
