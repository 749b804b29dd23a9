package net.renvatec;

import app.codec.io.ByteArrayReader;
import app.codec.io.TransformingReader;

/** Reads a {@link Block} as {@link BlockSerializer} writes it: its data as a byte array. */
public class BlockReader extends TransformingReader {

	public BlockReader() {
		super(new ByteArrayReader());
	}

	@Override
	protected Object transform(Object value) {
		// Null passes through; a byte array becomes the Block's data without copying.
		return value == null ? null : new Block((byte[]) value);
	}
}
