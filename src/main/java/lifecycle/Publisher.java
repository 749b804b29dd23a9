/*
 * Sends a cancelled snapshot of the source to each queued listener, clears that queue, and then
 * dispatches the same snapshot through the broadcaster.
 */
package lifecycle;

import app.holder.ValueSource;
import java.util.List;
import util.event.Broadcaster;
import util.event.Listener;

public class Publisher
{
    
    private Persistable source;
    private Broadcaster trigger;
    
    private List listeners;
    
    private boolean finished;
    
    public void notifyListeners() {
        // A cancelled source may notify only once it is marked finished.
        if (source.isCancelled() && !finished) throw new UnsupportedOperationException();
        
        // Queued listeners run only when the broadcaster has listeners. The source must also be a
        // ValueSource, or the cast fails.
        if (trigger != null && trigger.hasListeners()) {
            Persistable snapshot = (Persistable) ((ValueSource) source).provide();
            snapshot.cancel();
            if (listeners != null) {
                for (Listener listener : (List<Listener>) listeners) {
                    listener.invoke(snapshot);
                }
                listeners.clear();
            }
            trigger.dispatch(snapshot);
        }
    }
    
}
