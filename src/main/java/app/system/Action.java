package app.system;

/**
 * A parameterless action.
 */
public interface Action {
    
    /**
     * Performs this action.
     */
    public void perform();
    
}
