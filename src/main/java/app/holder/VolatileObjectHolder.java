/*
 * Box for one Object whose volatile field makes assignments visible across threads.
 */
package app.holder;

/**
 * 別スレッドから参照する場合
 */
public final class VolatileObjectHolder {
	public volatile Object value;

	public VolatileObjectHolder() {
		value = null;
	}

	public VolatileObjectHolder(Object o) {
		value = o;
	}

}
