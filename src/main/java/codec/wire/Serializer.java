/*
 * Contract for writing a message either to an OutputStream, which may throw IOException, or to a
 * ByteSinkWriter.
 */
package codec.wire;

import app.stream.api.ByteSinkWriter;
import java.io.IOException;
import java.io.OutputStream;

public interface Serializer {

	void writeTo(Object msg, OutputStream outs) throws IOException;
	void writeTo(Object msg, ByteSinkWriter sink);

}
