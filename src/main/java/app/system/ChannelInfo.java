package app.system;

/** A notification channel, made by {@link NotificationUtils#createChannel}. */
public final class ChannelInfo {
    public final String id;
    public final String name;

    /**
     * Package-private: only code in app.system, such as createChannel, makes these.
     */
    ChannelInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
