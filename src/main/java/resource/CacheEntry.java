/*
 * Holds one keyed cached item with a loaded flag and its value. The load code stamps each entry
 * with its cache, request and generation. dispatch routes a callback through the owning cache.
 */
package resource;

import app.callbacks.FlagCallback;
import app.callbacks.PairCallback;
import app.request.Request;
import batch.BatchBuffer;
import java.util.List;

public abstract class CacheEntry {

    /**
     * Set by EntryCompletion.complete; dispatch needs it assigned before it is called.
     */
    ResourceCache loader;
    Request request;
    int generation;
    public final String key;
    private boolean loaded;
    private List listeners;
    BatchBuffer successCallbacks;
    BatchBuffer errorCallbacks;
    private Object value;

    protected CacheEntry(String key) {
        this.key = key;
        loaded = false;
        listeners = null;
        this.successCallbacks = new BatchBuffer();
        this.errorCallbacks = new BatchBuffer();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public final void dispatch(PairCallback listener) {
        loader.deliver(this, listener);
    }

    void setLoaded(boolean loaded, Object data) {
        // Repeated calls with the same flag return here, so the value is not replaced and
        // listeners hear only real changes.
        if(this.loaded == loaded) return;
        this.loaded = loaded;
        this.value = data;
        if (listeners != null) {
            for (FlagCallback listener : (List<FlagCallback>) listeners) {
                listener.onResult(this, loaded);
            }
        }
    }
}
