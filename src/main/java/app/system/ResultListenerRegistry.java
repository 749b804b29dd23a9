package app.system;

/**
 * Accepts {@link ActivityResultListener ActivityResultListener}s
 * for {@link Activity#onActivityResult(int, int, Intent)} results.
 */
public interface ResultListenerRegistry {

    /**
     * ActivityResultDispatcher adds each listener once and never removes it.
     */
    void onPeerChanged( ActivityResultListener listener );
    
}
