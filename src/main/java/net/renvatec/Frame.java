/*
 * Records a block's kind and length so that Block.skipPrefix can later drop exactly the bytes
 * present when the frame was taken.
 */
package net.renvatec;

import codec.wire.Serializer;
import codec2.IntegerSerializer;

public class Frame {

	public final static Serializer serializer = new FrameWriter(IntegerSerializer.INSTANCE);

	public final byte kind;
	public final int offset;
	
	public Frame(Block block) {
		kind = block.getKind();
		offset = block.getLength();
	}
	
	Frame(byte kind, int offset) {
		this.kind = kind;
		this.offset = offset;
	}
	
}
