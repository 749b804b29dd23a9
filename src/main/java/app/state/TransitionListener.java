package app.state;

/**
 * TransitionListener is a state change listener that gets called when a 
 * state is entered or exited.
 * @see ChangeListener
 */
public interface TransitionListener
{
  public void onEnter(StateMachine machine, Object owner);

  /**
   * From enterState or enterStates this runs after the machine has already moved on.
   */
  public void onExit(StateMachine machine, Object owner);
}
