/*
 * Records where a recognized placeholder sits in matched segments and which key replaces it.
 */
package template;

class Placeholder {

   final PlaceholderMatcher owner;
   final int index;
   final int offset;
   /**
    * Bytes covered: the name plus both escape bytes.
    */
   final int skip;
   final String key;

   public Placeholder(PlaceholderMatcher owner, int index, int offset, int skip, String key) {
      this.owner = owner;
      this.index = index;
      this.offset = offset;
      this.skip = skip;
      this.key = key;
   }
}
