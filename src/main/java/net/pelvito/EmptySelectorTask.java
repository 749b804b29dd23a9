package net.pelvito;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * Selector task that does nothing.
 */
class EmptySelectorTask extends SelectorTask {

    /**
     * Kind 0 task that ignores select and key events. handleError returns false for any exception.
     */
    EmptySelectorTask() {}

    /*
     * (non-Javadoc)
     * 
     * @see net.pelvito.SelectorTask#onSelect(java.nio.channels.Selector)
     */
    @Override
    protected void onSelect(Selector selector) { /* nothing */ }

    /*
     * (non-Javadoc)
     * 
     * @see net.pelvito.SelectorTask#onKey(java.nio.channels.SelectionKey)
     */
    @Override
    protected void onKey(SelectionKey key) { /* nothing */ }
    
    @Override
    protected void invoke() {}

    @Override
    protected boolean handleError(Exception te) { return false; }
}
