/*
 * A cancellable value provider. On flush, it sends the listeners of its broadcaster a newly
 * created value that is already marked cancelled.
 */
package lifecycle;

import app.holder.ValueProvider;
import util.event.Broadcaster;
import util.event.Cancellable;

public abstract class SnapshotBase implements Cancellable, ValueProvider
{
    
    private transient Broadcaster target = null;
    private transient boolean done = false;
    
    @Override
    public boolean isCancelled() {
        return done;
    }
    
    @Override
    public void cancel() {
        done = true;
    }
    
    protected void flush() {
        // Flushing after cancel throws, so a cancelled instance never dispatches.
        if (done) throw new UnsupportedOperationException();
        if (target != null && target.hasListeners()) {
            Cancellable cancellable = (Cancellable) create();
            cancellable.cancel();
            target.dispatch(cancellable);
        }
    }
    
}
