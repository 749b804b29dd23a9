/*
 * Mode implementation for StringValue with no members of its own.
 */
package values;

import app.util.Mode;

@SuppressWarnings("serial")
class StringValueSerializer implements Mode {

}
