/*
 * Supplies substitute bytes for a placeholder, given its upper-case name.
 */
package template;

public interface ValueResolver {

   byte[] resolve(String key);
}
