/*
 * Base of the key tree; name is matched against path segments ignoring case.
 */
package keytree;

public class Node {

   public String name;
}
