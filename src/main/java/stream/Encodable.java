package stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An interface representing any object that can be encoded; that is, an
 * object that can write itself to a given stream in a representation from
 * which all essential information about the object can be recovered.
 * The format of the encoding is user-defined and is not specified here.
 */
public interface Encodable extends ChunkSource {
	
	/**
	 * Writes this encodable object to the output stream in a user-defined
	 * representation.
	 * @param stream the output stream to which to write.
	 * @throws IOException if some error occurs during writing to the stream.
	 */
	public void writeTo(OutputStream stream) throws IOException;
	
}
