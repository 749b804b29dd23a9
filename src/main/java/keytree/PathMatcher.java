/*
 * Finds byte segments by walking a path of names down a tree of nodes, one level per segment.
 */
package keytree;

public class PathMatcher {

   public final Node[] children;

   public PathMatcher(Node... children) {
      this.children = children;
   }

   public byte[][] match(String... path) {
      if (path == null || path.length == 0)
         return null;
      return matchFrom(path, 0, children);
   }

   /**
    * At each level the first node whose name matches wins. A leaf ends the search even if segments
    * remain. A path ending on a branch, or a null segment, gives null.
    */
   private byte[][] matchFrom(String[] path, int pos, Node[] nodes) {
      if (pos == path.length)
         return null;
      String key = path[pos];
      if (key == null)
         return null;
      for (Node node : nodes) {
         if (node.name.equalsIgnoreCase(key)) {
            return node instanceof BranchNode
                  ? matchFrom(path, pos + 1, ((BranchNode) node).children)
                  : ((LeafNode) node).values;
         }
      }
      return null;
   }
}
