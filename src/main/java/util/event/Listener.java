package util.event;

/**
 * The listener part
 */
public class Listener {

	private Replacer h;
	private Object v1,v2;

	/**
	 * Configure handler
	 * @param handler the handler to invoke
	 */
	public void setHandler(Replacer handler) {
		this.h = handler;
	}

	public void invoke(Object o) {
		// The notification becomes the new value and v2 the target.
		h.replaceValue(v1,o,v2);
	}
}
