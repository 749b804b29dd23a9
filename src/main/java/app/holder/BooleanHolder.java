package app.holder;

/**
 * Allows a boolean value be used in a closure by providing
 * a holder instance for a boolean value.
 */
public class BooleanHolder
{
  /**
   * This is public and mutable so a closure can change the value it captured.
   */
  public boolean enabled;

  public BooleanHolder ()
  {
    this.enabled = false;
  }

  public BooleanHolder (boolean enabled)
  {
    this.enabled = enabled;
  }
}
