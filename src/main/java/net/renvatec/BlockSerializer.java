/*
 * Writes a Block's raw array, header included, through ByteArrayWriter to either a ByteSinkWriter
 * or an OutputStream; the Object overloads cast to Block, and a null block passes null on.
 */
package net.renvatec;

import app.codec.io.ByteArrayWriter;
import app.stream.api.ByteSinkWriter;
import codec.wire.Serializer;

import java.io.IOException;
import java.io.OutputStream;

class BlockSerializer implements Serializer {

	@Override
	public void writeTo(Object value, ByteSinkWriter sink) {
		write((Block) value, sink);
	}

	@Override
	public void writeTo(Object value, OutputStream output) throws IOException {
		write((Block) value, output);
	}

	public void write(Block value, ByteSinkWriter out) {
		ByteArrayWriter.INSTANCE.writeBytes(
				value == null ? null : value.data, out);
	}

	public void write(Block value, OutputStream out) throws IOException {
		ByteArrayWriter.INSTANCE.writeBytes(
				value == null ? null : value.data, out);
	}

}
