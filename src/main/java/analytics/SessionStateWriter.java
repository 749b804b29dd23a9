/*
 * Writes a SessionState in the order SessionStateReader decodes it: seed, client id, event count,
 * hour stamp, hour count and oldest event. There are two writeState overloads, one for an
 * OutputStream and one for a ByteSinkWriter, with the same field layout, and the writeNonNull
 * overrides cast the object and forward to them.
 */
package analytics;

import app.codec.io.NullableWriter;
import app.stream.api.ByteSinkWriter;
import codec.wire.Serializer;
import codec2.IntegerSerializer;
import codec2.LongSerializer;
import varint.LongEncoder;

import java.io.IOException;
import java.io.OutputStream;

class SessionStateWriter extends NullableWriter {
	
	
	SessionStateWriter(Serializer s) {super(s);}

	protected void writeState(SessionState obj, OutputStream stream) throws IOException {
		IntegerSerializer.INSTANCE.encode(obj.sessionSeed, stream);
		// The client id and the oldest event use different long codecs, and the reader relies on
		// that pairing.
		LongEncoder.INSTANCE.encode(obj.clientId, stream);
		IntegerSerializer.INSTANCE.encode(obj.eventCount, stream);
		IntegerSerializer.INSTANCE.encode(obj.hourStamp, stream);
		IntegerSerializer.INSTANCE.encode(obj.hourCount, stream);
		LongSerializer.INSTANCE.encode(obj.oldestEvent, stream);
	}

	/**
	 * Must keep the same order and codecs as the stream version so both outputs decode alike.
	 */
	protected void writeState(SessionState obj, ByteSinkWriter buffer) {
		IntegerSerializer.INSTANCE.encode(obj.sessionSeed, buffer);
		LongEncoder.INSTANCE.encode(obj.clientId, buffer);
		IntegerSerializer.INSTANCE.encode(obj.eventCount, buffer);
		IntegerSerializer.INSTANCE.encode(obj.hourStamp, buffer);
		IntegerSerializer.INSTANCE.encode(obj.hourCount, buffer);
		LongSerializer.INSTANCE.encode(obj.oldestEvent, buffer);
	}

	@Override
	protected void writeNonNull(Object obj, OutputStream stream) throws IOException
	{this.writeState((SessionState) obj, stream);}

	@Override
	protected void writeNonNull(Object obj, ByteSinkWriter buffer)
	{this.writeState((SessionState) obj, buffer);}

}
