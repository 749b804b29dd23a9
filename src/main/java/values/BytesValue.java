package values;

import codec.Value;
import codec.primitive.ChunkedElement;
import app.util.Factory;

@SuppressWarnings("serial")
public final class BytesValue extends ChunkedElement implements Value {
	
	// designated factory to create reader instances
	public static final Factory factory = new BytesValueFactory();
	
	// returns an independent copy
	@Override
	public Object create() { return copy(); }
	// no-arg constructor
	public BytesValue() { }
	// designated value constructor
	public BytesValue(byte[] content) { super(content); }
	
	@Override
	public void finish() { }
	
	/**
	 * A null value copies to a null value; otherwise the bytes are duplicated so the copy shares
	 * no array.
	 */
	public BytesValue copy() {
		if (isNull())
			return new BytesValue(null);
		byte[] orig = bytes();
		byte[] dupl = new byte[size()];
		java.lang.System.arraycopy(orig, 0, dupl, 0, size());
		return new BytesValue(dupl);
	}
	
}
