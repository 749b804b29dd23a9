package app.system;

/**
 * Event handler to be invoked when a
 * {@link LifecycleActivity LifecycleActivity} detects that
 * user interaction has occurred.
 */
public interface InteractionListener {
    
    /**
     * Called from LifecycleActivity.onUserInteraction after prepareInteraction.
     */
    void onInteraction();
    
}
