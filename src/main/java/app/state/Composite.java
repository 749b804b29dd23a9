package app.state;

/**
 * <p>Implemented by state groups.  Entering a state whose group is composite starts the state
 * chain of a {@linkplain StateMachine} over, and a composite group cannot be left with
 * {@linkplain StateMachine#exitState()}.</p>
 */
public interface Composite
{
  /**
   * The machine asks this on every move and exit; true clears the group stack.
   */
  public boolean isComposite ();
}
