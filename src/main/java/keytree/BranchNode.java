/*
 * Tree node whose children are searched by the next path segment.
 */
package keytree;

public class BranchNode extends Node {

   public Node[] children;
}
