/*
 * Activity base that turns each lifecycle callback into a subclass hook and then a listener
 * notification. Each lifecycle override is final and does three things in order: it calls the
 * superclass, then the matching abstract hook, then every registered LifecycleListener in the
 * order they were added. User interaction goes the same way, through prepareInteraction and then
 * any InteractionListeners. Both listener lists stay null until first used, and while null only
 * the hooks run.
 */
package app.system;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class LifecycleActivity extends Activity implements LifecycleAware {

    /**
     * Null until the first addLifecycleListener call; every notify loop checks for null before
     * iterating.
     */
    private List/*<LifecycleListener>*/ lifecycleListeners = null;
    private List/*<InteractionListener>*/ interactionListeners = null;
    
    @Override
    protected final void onCreate( Bundle savedInstanceState ) {
        // The superclass runs first, so both the hook and the listeners see the activity after the
        // platform's own handling.
        super.onCreate( savedInstanceState );
        this.onSetup( savedInstanceState );
        if ( this.lifecycleListeners != null ) {
            // Listeners must not add listeners from inside these callbacks, since changing the
            // ArrayList during the loop makes its iterator throw ConcurrentModificationException.
            for ( final Iterator iter = this.lifecycleListeners.iterator(); iter.hasNext(); ) {
                ((LifecycleListener)iter.next()).onCreate();
            }
        }
    }
    
    @Override
    protected final void onStart() {
        super.onStart();
        this.prepareStart();
        if ( this.lifecycleListeners != null ) {
            for ( final Iterator iter = this.lifecycleListeners.iterator(); iter.hasNext(); ) {
                ((LifecycleListener)iter.next()).onStart();
            }
        }
    }

    @Override
    protected final void onRestart() {
        super.onRestart();
        this.prepareRestart();
        if ( this.lifecycleListeners != null ) {
            for ( final Iterator iter = this.lifecycleListeners.iterator(); iter.hasNext(); ) {
                ((LifecycleListener)iter.next()).onRestart();
            }
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        this.prepareResume();
        if ( this.lifecycleListeners != null ) {
            for ( final Iterator iter = this.lifecycleListeners.iterator(); iter.hasNext(); ) {
                ((LifecycleListener)iter.next()).onResume();
            }
        }
    }

    @Override
    protected final void onPause() {
        super.onPause();
        this.preparePause();
        if ( this.lifecycleListeners != null ) {
            for ( final Iterator iter = this.lifecycleListeners.iterator(); iter.hasNext(); ) {
                ((LifecycleListener)iter.next()).onPause();
            }
        }
    }

    @Override
    protected final void onStop() {
        // Stop and destroy keep the same order as the other events: superclass first, then the
        // cleanup hook, then the listeners.
        super.onStop();
        this.cleanupStop();
        if ( this.lifecycleListeners != null ) {
            for ( final Iterator iter = this.lifecycleListeners.iterator(); iter.hasNext(); ) {
                ((LifecycleListener)iter.next()).onStop();
            }
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        this.cleanupDestroy();
        if ( this.lifecycleListeners != null ) {
            for ( final Iterator iter = this.lifecycleListeners.iterator(); iter.hasNext(); ) {
                ((LifecycleListener)iter.next()).onDestroy();
            }
        }
    }
    
    /**
     * Unlike the lifecycle methods this is not final, so a subclass override that does not call it
     * skips prepareInteraction and the interaction listeners.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        this.prepareInteraction();
        if ( this.interactionListeners != null ) {
            for ( final Iterator iter = this.interactionListeners.iterator(); iter.hasNext(); ) {
                ((InteractionListener)iter.next()).onInteraction();
            }
        }
    }
    
    
    @Override
    public final void addLifecycleListener( LifecycleListener listener ) {
        // The list is created on the first registration; a listener already present (by equals) is
        // not added twice.
        if ( this.lifecycleListeners == null ) {
            this.lifecycleListeners = new ArrayList();
            this.lifecycleListeners.add( listener );
        } else if ( !this.lifecycleListeners.contains( listener ) ) {
            this.lifecycleListeners.add( listener );
        }
    }
    
    
    /**
     * Each hook runs after the superclass call and before the listeners of the same event; onSetup
     * gets the saved state bundle, which is null on a first creation.
     */
    protected abstract void cleanupDestroy();
    
    protected abstract void cleanupStop();
    
    protected abstract void onSetup( Bundle savedInstanceState );
    
    protected abstract void preparePause();
    
    protected abstract void prepareResume();
    
    protected abstract void prepareRestart();
    
    protected abstract void prepareStart();
    
    protected abstract void prepareInteraction();
}
