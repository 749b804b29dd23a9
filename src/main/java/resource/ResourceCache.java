/*
 * Abstract keyed cache of CacheEntry objects refreshed in rounds. fetch bumps the generation and
 * starts a LoadRequest through the dispatcher, which re-stamps or loads entries and then evicts
 * the unstamped ones. deliver serves a loaded entry at once, or queues the callback and starts a
 * per-entry load. Subclasses supply load for items not yet cached.
 */
package resource;

import app.callbacks.ItemsListener;
import app.callbacks.PairCallback;
import app.callbacks.ValueCallback;
import app.request.Request;
import app.request.RequestDispatcher;
import batch.BatchBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ResourceCache {

    private final LoaderAdapter fetcher;
    /**
     * Keyed by CacheEntry.key; LoadRequest and EntryCompletion mutate it during a round.
     */
    final Map entries;
    final List observers;
    final List evictionListeners;
    final BatchBuffer callbacks;
    /**
     * Current round number; each entry carries the value of the last round that saw it.
     */
    int generation;

    protected ResourceCache(RequestDispatcher dispatcher) {
        this.fetcher = new LoaderAdapter(dispatcher);
        this.entries = new HashMap();
        this.observers = new ArrayList();
        this.evictionListeners = new ArrayList();
        this.callbacks = new BatchBuffer();
        this.generation = 0;
    }

    protected abstract void load(Request request, CompletionHandler handler);

    public final void deliver(CacheEntry entry, PairCallback callback) {
        if(entry.isLoaded()) {
            // A null callback is accepted and ignored for loaded entries.
            if(callback != null) {
                callback.onValue(entry);
            }
        } else {
            // only the first pending callback starts a load
            if (entry.successCallbacks.addAndClaim(callback)) {
                this.fetcher.load(entry.request, new EntryCallback(this, entry));
            }

        }
    }

    public final void fetch(boolean force, ValueCallback decorator) {
        // When addAndClaim does not claim, the callback only waits in the buffer for the running
        // round's flush.
        if(this.callbacks.addAndClaim(decorator)) {
            ++this.generation;
            this.fetcher.fetch(force, new LoadRequest(this));
        }

    }

    public final void addObserver(ItemsListener listener, boolean notify) {
        if(listener == null) {
            throw new NullPointerException();
        } else {
            // Duplicates are not added, so an observer is notified once per change.
            if(!this.observers.contains(listener)) {
                this.observers.add(listener);
            }

            // With notify set, the observer gets the current entries at once, unless the cache is
            // empty.
            if (notify && !this.entries.isEmpty()) {
                listener.onItems(this.entries.values());
            }

        }
    }
}
