/*
 * Tree node ending a path, holding the byte segments returned.
 */
package keytree;

public class LeafNode extends Node {

  public byte[][] values;
}
