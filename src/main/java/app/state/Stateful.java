package app.state;

/**  
 * Marks an Enum as being able to participate in the same state stack.  All enumerations
 * which return the same enumeration -- which is the group -- are part of the same state
 * group.  All states of the same state group are entered or back-tracked using a back-
 * stack.
 */
public interface Stateful
{
  /**
   * @return the enumeration item that indicates to which group this state belongs.  In many
   *   cases, all states within one Enum return the same Enum as the group.
   */
  public Object getGroup ();
  
  /**
   * This is called on every entry and exit notification, and the machine uses the result without a
   * null check.
   */
  public TransitionListener getListener();
}
