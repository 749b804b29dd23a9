package app.stats;

/** A value read from a packed command, with the position just past it. */
public class TaggedValue {
   /**
    * A position, not a type tag: the next read starts here.
    */
   public final int tag;
   public final Object value;

   public TaggedValue(int tag, Object value) {
      this.tag = tag;
      this.value = value;
   }
}
