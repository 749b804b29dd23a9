/*
 * Rethrows any Throwable, checked ones included, without declaring it: the unchecked cast to T is
 * erased, so it is never checked at runtime and sneaky never returns.
 */
package exceptions;

public class SneakyThrow {
	public static Object sneaky(Throwable t) {
		throwUnchecked(t);
		return null;
	}

	// unchecked-cast hack
	private static void throwUnchecked(Throwable t) {
		SneakyThrow.<RuntimeException>rethrow(t);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
