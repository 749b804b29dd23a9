/*
 * Joins Encodable, Cancellable and Serializable into one type, adding no members of its own.
 */
package codec;

import java.io.Serializable;
import stream.Encodable;
import util.event.Cancellable;

public interface Node extends Encodable, Cancellable, Serializable {
	
}
