/*
 * Joins Cancellable and Replacer into one type without adding members.
 */
package lifecycle;

import util.event.Cancellable;
import util.event.Replacer;

public interface Persistable extends Cancellable, Replacer
{
    
}
