/*
 * A LINK_TAG message whose payload is the tag, written by writeVarInt28; size reports a fixed 4
 * bytes.
 */
package messages;

import app.wire.TaggedField;
import codec.wire.VarInts;

public class LinkTagMessage extends TaggedField {
    public final int tag;

    public LinkTagMessage(int tag) {
        super(MessageType.LINK_TAG);

        this.tag = tag;
    }

    public void writeTo(byte[] target, int offset) {
        VarInts.writeVarInt28(tag, target, offset);
    }

    public int size() {
        return 4;
    }
}
