/*
 * Serializes a Frame as its offset integer followed by its kind byte, to either a ByteSinkWriter
 * or an OutputStream.
 */
package net.renvatec;

import app.codec.io.NullableWriter;
import app.stream.api.ByteSinkWriter;
import codec.wire.Serializer;
import codec2.ByteSerializer;
import codec2.IntegerSerializer;

import java.io.IOException;
import java.io.OutputStream;

class FrameWriter extends NullableWriter {

	@Override
	protected void writeNonNull(Object value, ByteSinkWriter bsw) {
		write((Frame) value, bsw);
	}

	@Override
	protected void writeNonNull(Object value, OutputStream os)
			throws IOException {
		write((Frame) value, os);
	}

	FrameWriter(Serializer immutableInt) {
		super(immutableInt);
	}

	protected void write(Frame frame, OutputStream out) throws IOException {
		// This field order must stay in step with FrameReader, which decodes the integer before
		// the byte.
		IntegerSerializer.INSTANCE.encode(Integer.valueOf(frame.offset), out);
		ByteSerializer.INSTANCE.encode(Byte.valueOf(frame.kind), out);
	}

	/**
	 * Same layout as the stream overload.
	 */
	protected void write(Frame frame, ByteSinkWriter os) {
		IntegerSerializer.INSTANCE.encode(Integer.valueOf(frame.offset), os);
		ByteSerializer.INSTANCE.encode(Byte.valueOf(frame.kind), os);
	}

}
