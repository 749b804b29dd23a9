package caltaren;

/**
 * Пустое расширение без идентификатора и значения.
 */
public class EmptyExtension extends Extension {
	protected EmptyExtension() {
		// Has no identifier and no value, and is never critical.
		super(null, false, null);
	}
}
