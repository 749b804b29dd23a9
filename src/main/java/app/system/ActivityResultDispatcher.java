/*
 * Routes onActivityResult to registered listeners in the order they were added and stops at the
 * first one that returns true. If none claims the result, the subclass hook dispatchResult gets
 * it, and only if that also returns false does the superclass handler run. Listeners are added
 * through onPeerChanged.
 */
package app.system;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ActivityResultDispatcher extends LifecycleActivity implements ResultListenerRegistry {
    
    private List/*<ActivityResultListener>*/ listeners = null;
    
    @Override
    public final void onPeerChanged( ActivityResultListener listener ) {
        // The list is created on the first registration; a listener already present (by equals) is
        // not added again.
        if ( this.listeners == null ) {
            this.listeners = new ArrayList();
            this.listeners.add( listener );
        } else if ( !this.listeners.contains( listener ) ) {
            this.listeners.add( listener );
        }
    }

    @Override
    protected final void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if ( this.listeners != null ) {
            final Iterator iter = this.listeners.iterator();
            while ( iter.hasNext() ) {
                if ( ((ActivityResultListener)iter.next()).onResult( requestCode, resultCode, data ) ) {
                    return;
                }
            }
        }
        if ( !dispatchResult( requestCode, resultCode, data ) ) {
            super.onActivityResult( requestCode, resultCode, data );
        }
    }
    
    /**
     * The default claims nothing, so an unclaimed result falls through to the superclass.
     */
    protected boolean dispatchResult( int requestCode, int resultCode, Intent data ) {
        return false;
    }
}
