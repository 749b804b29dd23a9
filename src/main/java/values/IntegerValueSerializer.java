/*
 * Mode implementation for IntegerValue with no members of its own.
 */
package values;

import app.util.Mode;

@SuppressWarnings("serial")
class IntegerValueSerializer implements Mode {

}
