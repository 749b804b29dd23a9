package app.callbacks;

/**
 * Interface for callback for single argument calls with handler for value argument and another object argument
 *
 */
public interface PairCallback
{

  /**
   * Method that is called when callback is called with the argument value
   *
   * @param value argument value
   */
  public void onValue(Object value);

  /**
   * Method that is called when callback is called with the argument value and object argument
   *
   * @param value argument value
   * @param error second argument
   */
  public void onPair(Object value, Object error);

}
