/*
 * Carries a dispatched request's response back to one cache entry. Success marks the entry loaded
 * and hands it to each waiting callback; failure hands them the entry and the response instead.
 */
package resource;

import app.callbacks.PairCallback;
import app.request.ResponseHandler;
import java.util.Collection;

class EntryCallback implements ResponseHandler {

    final ResourceCache cache;
    private final CacheEntry entry;

    EntryCallback(ResourceCache cache, CacheEntry entry) {
        this.cache = cache;
        this.entry = entry;
    }

    @Override
    public void onSuccess(Object value) {
        // The loaded state is set before draining, so callbacks see isLoaded true and later
        // deliver calls answer at once.
        this.entry.setLoaded(true, value);

        for (PairCallback callback : (Collection<PairCallback>) this.entry.successCallbacks.drain()) {
            callback.onValue(this.entry);
        }
    }

    @Override
    public void onFailure(Object response) {
        // Null is rejected before draining, so the waiting callbacks stay queued.
        if(response == null) {
            throw new IllegalArgumentException();
        } else {
            for (PairCallback callback : (Collection<PairCallback>) this.entry.successCallbacks.drain()) {
                callback.onPair(this.entry, response);
            }
        }
    }
}
