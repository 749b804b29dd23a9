/*
 * Receives one boolean result; ListenerRegistry registers callbacks of this kind.
 */
package app.stats;

public interface BooleanCallback {
   void onResult(boolean value);
}
