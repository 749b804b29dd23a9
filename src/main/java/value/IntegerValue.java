package value;

/**
 * ComparableValue wrapper for pure Integer values
 */
public abstract class IntegerValue
extends ComparableValue {

	public IntegerValue() {
		super();
	}

	/**
	 * @param value
	 */
	public IntegerValue(Integer value) {
		super(value);
	}

	/**
	 * Fonction de récupération de la valeur
	 * - avec 0 si null
	 * @return int
	 */
	public int getInt()
	{
		// Null reads as 0, so use isNull() to tell them apart; a non-Integer value makes this cast
		// throw.
		return this.isNull()?0:((Integer)this.getValue()).intValue();
	}
}
