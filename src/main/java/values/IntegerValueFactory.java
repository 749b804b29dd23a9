/*
 * Creates empty IntegerValue instances, returned either as Object or with their own type.
 */
package values;

import app.util.Factory;

@SuppressWarnings("serial")
class IntegerValueFactory implements Factory {

	@Override
	public Object create() { return createValue(); }

	public IntegerValue createValue() { return new IntegerValue(); }
	
}
