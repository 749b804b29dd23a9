/*
 * Maps a key, username and password to an authentication result.
 */
package auth;

public interface Authenticator {
    Object authenticate(Object key, String username, String password);
}
