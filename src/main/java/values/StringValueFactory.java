/*
 * Creates empty StringValue instances, returned either as Object or with their own type.
 */
package values;

import app.util.Factory;

@SuppressWarnings("serial")
class StringValueFactory implements Factory {

	@Override
	public Object create() { return createValue(); }

	public StringValue createValue() { return new StringValue(); }
	
}
