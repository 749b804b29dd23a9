package value;

/**
 * A value wrapper
 */
public abstract class StringValue
extends ComparableValue {

	/**
	 * Constructeur
	 */
	public StringValue()
	{
		super();
	}

	/**
	 * Constructeur
	 * @param value
	 */
	public StringValue(String value)
	{
		// A null string gives a null value, which sorts first.
		super(value);
	}
}
