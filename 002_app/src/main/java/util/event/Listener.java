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

	void invoke(Object o) {
		h.replace(v1,o,v2);
	}
}
