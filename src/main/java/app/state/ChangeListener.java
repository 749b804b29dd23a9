package app.state;

/**
 * Instances of the ChangeListener are capable of receiving
 * notifications with regards to an overall state changing due to
 * a StateMachine call.
 * <p>
 * You would implement this interface to receive callbacks from a
 * StateMachine.
 * <p>
 * You would then add an instance of your ChangeListener to a StateMachine
 * using the StateMachine.addListener (...) method with your listener as
 * an argument. 
 */
public interface ChangeListener
{
  /**
   * This callback is triggered by a StateMachine when a state changes.
   * 
   * @param state the state we are changing to
   * @param back boolean true if we are going back to a previous state
   */
  public void onChange (Object state, boolean back);
}
