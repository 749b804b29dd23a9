package app.callbacks;

/**
 * Interface for callback for single argument calls with handler for value argument and completion handler
 *
 */
public interface ValueCallback
{

  /**
   * Method that is called when callback is called with the argument value
   *
   * @param o argument value
   */
  public void onValue(Object o);

  /**
   * Method that is called when callback is called without the argument value
   */
  public void onComplete();

}
