/*
 * Passes messages sent back by the service on to the client's onMessage, but only while the client
 * is registered, so messages that arrive after unregister clears the flag are dropped.
 */
package app.service;

import android.os.Handler;
import android.os.Message;

class MessengerHandler extends Handler {
    final ServiceClient client;
    
    MessengerHandler( ServiceClient client ) {
        this.client = client;
    }
    
    @Override
    public void handleMessage( Message msg ) {
        if (this.client.registered) {
            this.client.onMessage(msg);
        }
    }
}
