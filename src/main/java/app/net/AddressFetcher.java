package app.net;

import android.content.Context;

import net.StringConsumer;

/** Takes the address at which the phone's setup pages were reached, and keeps the latest. */
public class AddressFetcher implements StringConsumer {
    /**
     * Volatile, so other threads see the latest address.
     */
    public volatile String address;

    public AddressFetcher(Context context) {
    }

    @Override
    public void accept(String value) {
        this.address = value;
    }
}
