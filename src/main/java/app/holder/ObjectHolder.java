package app.holder;

/**
 * Allows an object to be used in a closure by providing
 * a holder instance for the object.
 */
public final class ObjectHolder
{
  /**
   * This is a public, mutable slot, so a closure can write through a final holder reference.
   */
  public Object value;

  public ObjectHolder()
  {
    this.value = null;
  }

  public ObjectHolder(Object value)
  {
    this.value = value;
  }
}
