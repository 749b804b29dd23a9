package values;

import codec.primitive.StringElement;
import sorting.Ordering;
import app.util.Factory;
import app.util.Mode;

@SuppressWarnings("serial")
public final class StringValue extends StringElement {
	
	// designated factory to create reader instances
	public static final Factory factory = new StringValueFactory();
	public static final Mode serializer = new StringValueSerializer();;
	public static final Ordering comparator = new StringValueComparator();

	// returns an independent copy
	@Override
	public Object create() { return copy(); }
	// no-arg constructor
	public StringValue() { }
	// designated value constructor
	public StringValue(String value) { super(value); }
	
	@Override
	public void finish() { }
	
	/**
	 * String is immutable, so sharing it is enough for an independent copy.
	 */
	public StringValue copy() { return new StringValue((String) getValue()); }
	
}
