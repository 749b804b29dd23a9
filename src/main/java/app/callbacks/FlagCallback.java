package app.callbacks;

/**
 * Interface for callback for single argument calls with handler for value argument and boolean flag
 *
 */
public interface FlagCallback
{

  /**
   * Method that is called when callback is called with the argument value and a boolean flag
   *
   * @param o     argument value
   * @param value boolean flag
   */
  public void onResult(Object o, boolean value);

}
