/*
 * Decodes a Frame: NullableSequenceReader runs an integer decoder and then a byte decoder, and
 * buildResult makes the Frame from their results.
 */
package net.renvatec;

import app.codec.io.NullableSequenceReader;
import codec2.ByteDecoder;
import codec2.IntegerDecoder;

public final class FrameReader extends NullableSequenceReader {

	private final IntegerDecoder intCodec;
	private final ByteDecoder byteCodec;
	
	@Override
	protected Object buildResult() {
		return readFrame();
	}

	public FrameReader() {
		this(new IntegerDecoder(), new ByteDecoder());
	}
	
	/**
	 * The decoder order matches FrameWriter: offset first, then kind.
	 */
	private FrameReader(IntegerDecoder intCodec, ByteDecoder byteCodec) {
		super(intCodec, byteCodec);
		this.intCodec = intCodec;
		this.byteCodec = byteCodec;
	}

	protected Frame readFrame() {
		return new Frame(byteCodec.getByte(), intCodec.getInteger());
	}

}
