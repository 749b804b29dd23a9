/*
 * Factory whose create always returns the shared NoOpStatusListener instance.
 */
package app.tunnel;

import app.listener.NoOpStatusListener;
import app.listener.StatusListener;
import app.util.Factory;

class DefaultConfigFactory implements Factory {
    DefaultConfigFactory() {
    }

    @Override
    public Object create() {
        return getConfig();
    }

    public StatusListener getConfig() {
        return NoOpStatusListener.INSTANCE;
    }
}
