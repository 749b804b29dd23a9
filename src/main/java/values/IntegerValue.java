/*
 * Integer element with shared factory, serializer and comparator instances. Its copy builds a new
 * element from the current value, and writeValue delegates to IntegerElement.
 */
package values;

import codec.primitive.IntegerElement;
import sorting.Ordering;
import app.util.Factory;
import app.util.Mode;

import java.io.IOException;
import java.io.OutputStream;

@SuppressWarnings("serial")
public final class IntegerValue extends IntegerElement {
	
	// designated factory to create reader instances
	public static final Factory factory = new IntegerValueFactory();
	public static final Mode serializer = new IntegerValueSerializer();
	public static final Ordering comparator = new IntegerValueComparator();
	
	// returns an independent copy
	@Override
	public Object create() { return copy(); }
	// no-arg constructor
	public IntegerValue() { }
	// designated value constructor
	public IntegerValue(Integer value) { super(value); }
	
	@Override
	public void finish() { }
	
	public IntegerValue copy() { return new IntegerValue((Integer) getValue()); }
	
	/**
	 * Static helper that SerializedMap uses to write its entry count ahead of the entries.
	 */
	public static void writeValue(Integer i, OutputStream stream) throws IOException {
		IntegerElement.writeInteger(i, stream);
	}
	
}
