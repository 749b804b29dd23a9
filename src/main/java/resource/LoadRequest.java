/*
 * Drives one refresh round of a ResourceCache. The backend feeds it one request per item and then
 * ends with either handleResponse or onComplete. Known items are re-stamped with the current
 * generation and have their loaded flag matched to ownership. Unknown items start an asynchronous
 * load whose completion decrements pending. Once the request is closed and no loads remain, flush
 * either passes the response to the waiting callbacks or sweeps stale entries and completes the
 * callbacks.
 */
package resource;

import app.callbacks.ItemsListener;
import app.callbacks.ResultListener;
import app.callbacks.ValueCallback;
import app.request.Request;
import app.request.RequestHandler;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class LoadRequest implements RequestHandler {

    final ResourceCache cache;
    boolean removedAny;
    boolean closed;
    /**
     * Count of loads started by handleRequest that have not yet been completed or cancelled by
     * their EntryCompletion.
     */
    int pending;
    Object result;

    LoadRequest(ResourceCache cache) {
        this.cache = cache;
        this.removedAny = false;
        this.closed = false;
        this.pending = 0;
        this.result = null;
    }

    @Override
    public void handleRequest(Request request) {
        if(this.closed) {
            throw new IllegalStateException();
        } else {
            CacheEntry entry = (CacheEntry)this.cache.entries.get(request.sku);
            if (entry == null) {
                // Incremented before load, since the load may complete synchronously and decrement
                // it inside the call.
                ++this.pending;
                this.cache.load(request, new EntryCompletion(this, request));
            } else {
                entry.generation = this.cache.generation;
                entry.request = request;
                // An owned but unloaded entry becomes loaded with the receipt as its value; a
                // loaded but unowned entry becomes unloaded; matching states are left alone.
                if (request.owned && !entry.isLoaded()) {
                    entry.setLoaded(true, request.receipt);
                } else if (entry.isLoaded() && !request.owned) {
                    entry.setLoaded(false, null);
                }

            }
        }
    }

    @Override
    public void handleResponse(Object response) {
        if(this.closed) {
            throw new IllegalStateException();
        } else if(response == null) {
            throw new IllegalArgumentException();
        } else {
            this.closed = true;
            this.result = response;
            // With loads still outstanding, the flush is left to the last EntryCompletion, which
            // reads result.
            if(this.pending == 0) {
                this.flush(response);
            }

        }
    }

    @Override
    public void onComplete() {
        if(this.closed) {
            throw new IllegalStateException();
        } else {
            this.closed = true;
            if(this.pending == 0) {
                this.flush(null);
            }

        }
    }

    /**
     * Finishes the load: passes a result to the callbacks, or else drops entries not seen in this generation,
     * notifies observers of changes and completes the callbacks.
     */
    void flush(Object result) {
        // A non-null result skips the sweep, so stale entries stay until a later round ends
        // through onComplete.
        if(result != null) {
            for (ValueCallback callback : (Collection<ValueCallback>) this.cache.callbacks.drain()) {
                callback.onValue(result);
            }

        } else {
            Iterator iterator = this.cache.entries.values().iterator();

            while(iterator.hasNext()) {
                CacheEntry entry = (CacheEntry)iterator.next();
                // fetch bumped the generation, so an entry still stamped 2 when the cache is at 3
                // was not reported this round. It is removed through the iterator, which avoids a
                // ConcurrentModificationException.
                if(entry.generation != this.cache.generation) {
                    iterator.remove();
                    for (ResultListener listener : (List<ResultListener>) this.cache.evictionListeners) {
                        listener.onFailure(entry);
                    }

                    this.removedAny = true;
                }
            }

            // Observers get the whole remaining collection once, and only if an entry was added or
            // evicted.
            if (this.removedAny) {
                for (ItemsListener observer : (List<ItemsListener>) this.cache.observers) {
                    observer.onItems(this.cache.entries.values());
                }
            }

            for (ValueCallback callback : (Collection<ValueCallback>) this.cache.callbacks.drain()) {
                callback.onComplete();
            }

        }
    }
}
