/*
 * Finishes one cache miss started by LoadRequest. complete stores and stamps the entry, tells the
 * eviction listeners via onSuccess and decrements the request's pending count; cancel only
 * decrements. Each instance accepts one of these calls, and the last outstanding one flushes the
 * request if it is already closed.
 */
package resource;

import app.callbacks.ResultListener;
import app.request.Request;
import java.util.List;

class EntryCompletion implements CompletionHandler {

    final LoadRequest request;
    private final Request key;
    private boolean done;

    EntryCompletion(LoadRequest request, Request key) {
        this.request = request;
        this.key = key;
        this.done = false;
    }

    @Override
    public void complete(CacheEntry entry, boolean loaded, Object data) {
        if(this.done) {
            throw new IllegalStateException();
        } else {
            this.request.cache.entries.put(entry.key, entry);
            // Stamping with the current generation keeps flush(null) from sweeping this new entry.
            entry.generation = this.request.cache.generation;
            entry.request = this.key;
            entry.loader = this.request.cache;
            entry.setLoaded(loaded, data);
            for (ResultListener l : (List<ResultListener>) this.request.cache.evictionListeners) {
                l.onSuccess(entry);
            }

            // Marks a change, so flush notifies observers even if nothing is evicted.
            this.request.removedAny = true;
            this.done = true;
            --this.request.pending;
            // If the request was already closed, the final completion performs the deferred flush
            // with the stored result, which stays null after onComplete.
            if (this.request.closed && this.request.pending == 0) {
                this.request.flush(this.request.result);
            }

        }
    }

    @Override
    public void cancel() {
        if(this.done) {
            throw new IllegalStateException();
        } else {
            this.done = true;
            --this.request.pending;
            if(this.request.closed && this.request.pending == 0) {
                this.request.flush(this.request.result);
            }

        }
    }
}
