/*
 * Contract for a decoder that is fed byte ranges, can be reset, and hands back its decoded value.
 */
package codec.wire;

public interface StreamDecoder {

	void reset();
	int read(final byte[] buf, final int pos, final int len);
	Object getValue();

}
