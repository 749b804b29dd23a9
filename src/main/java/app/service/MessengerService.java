package app.service;

import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Background {@link Service} that processes messages from one or more
 * clients bound by a {@link ServiceClient ServiceClient} instance.
 */
public abstract class MessengerService extends ForegroundService {
    
    public MessengerService( int notificationId ) {
        super( notificationId );
    }
    
    public MessengerService( String threadName, int notificationId ) {
        super( threadName, notificationId );
    }
    
    @Override
    public final IBinder onBind( Intent intent ) {
        // Every bind gets the same binder, so all clients share one IncomingHandler.
        return this.messenger.getBinder();
    }
    
    //Messenger whose handler dispatches the messages
    //received by this service.
    private final Messenger messenger = new Messenger( new IncomingHandler( this ) );
    
    /**
     * Reply messengers of registered clients. Every access synchronizes on this list.
     */
    final List clients = new ArrayList();
    
    /**
     * Called whenever a client connects to this service.
     */
    protected abstract void onClientConnected( Messenger client ) throws RemoteException;
    
    /**
     * Called whenever a message is received from this service's
     * clients.
     */
    protected abstract void onMessage( Message msg );
    
    /**
     * Sends a one-way message to all registered clients.
     */
    protected final int broadcast( int message, int value ) {
        // Sends value as arg1 with arg2 = 0.
        return broadcast( message, value, 0 );
    }
    
    /**
     * Sends a one-way message to all registered clients.
     */
    public final int broadcast( int messageType, int value1, int value2 ) {
        // Returns how many clients were reached. A client whose send throws is removed during the
        // walk and is not retried.
        Message message;
        int sent = 0;
        synchronized (clients) {
            Iterator iter = clients.iterator();
            while (iter.hasNext()) {
                Messenger client = (Messenger)iter.next();
                try {
                    // Each client gets its own Message, obtained inside the loop.
                    message = Message.obtain( null, messageType, value1, value2 );
                    client.send( message );
                    sent++;
                } catch (RemoteException ex) {
                    // The client is dead.  Remove it from the list.
                    iter.remove();
                }
            }
        }
        return sent;
    }

}
