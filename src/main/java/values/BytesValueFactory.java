/*
 * Creates empty BytesValue instances, returned either as Object or with their own type.
 */
package values;

import app.util.Factory;

@SuppressWarnings("serial")
class BytesValueFactory implements Factory {

	@Override
	public Object create() { return createValue(); }

	public BytesValue createValue() { return new BytesValue(); }
	
}
