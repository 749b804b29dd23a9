/*
 * Associates an integer id with a BooleanCallback; StatsHttpHandler registers them for /do.gif
 * requests.
 */
package app.stats;

public interface ListenerRegistry {
   void register(int id, BooleanCallback callback);
}
