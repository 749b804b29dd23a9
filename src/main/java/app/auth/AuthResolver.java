package app.auth;

import app.storage.Storage;

/** Knows the users of the tunnels: each gets a storage of their own. */
public interface AuthResolver {

    Storage openStorage(String username);

    /** Admits a user to a session: 0 once the user's storage is open, 1 if it can't be. */
    int resolve(String username);
}
