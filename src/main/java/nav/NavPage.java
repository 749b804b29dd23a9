/*
 * Marker for screens that can act as a route's transition listener.
 */
package nav;

import app.state.TransitionListener;

public interface NavPage extends TransitionListener {
}
