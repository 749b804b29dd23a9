/*
 * Gives subclasses a one-way transient cancelled flag: cancel sets it, isCancelled reports it, and
 * nothing here clears it.
 */
package lifecycle;

import app.holder.ValueProvider;
import util.event.Cancellable;

public abstract class CompletableBase implements Cancellable, ValueProvider
{
    
    private transient boolean done = false;
    
    @Override
    public boolean isCancelled() {
        return done;
    }
    
    @Override
    public void cancel() {
        done = true;
    }
    
}
