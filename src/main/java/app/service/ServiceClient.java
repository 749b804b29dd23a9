package app.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Attaches to a {@link MessengerService ServiceMessenger} to
 * exchange messages with a background {@link Service service}.
 */
public abstract class ServiceClient {
    
    /**
     * Called when this client is bound to a
     * {@link MessengerService ServiceMessenger}.
     */
    protected abstract void onConnected();
    
    /**
     * Called when this client is unbound from a
     * {@link MessengerService ServiceMessenger}.
     */
    protected abstract void onDisconnected();
    
    /**
     * Called by {@link MessengerHandler} when a message is received
     * from the connected service while this client is registered.
     */
    protected abstract void onMessage( Message msg );
    
    //Messenger sent to the service when registering, so that
    //it can send messages back to this client.
    final Messenger replyMessenger = new Messenger( new MessengerHandler( this ) );
    
    //Messenger of the connected service; null while disconnected.
    Messenger serviceMessenger = null;
    
    /**
     * True only after bindService succeeded. Prevents a second bind and makes unbind skip an
     * unbound connection.
     */
    private boolean bound = false;
    
    /**
     * Read by ConnectionHandler on connect to decide whether to send MSG_REGISTER.
     */
    boolean autoRegister = false;
    /**
     * Gates MessengerHandler: incoming messages are delivered only while this is true.
     */
    boolean registered = false;
    
    private final ServiceConnection connection = new ConnectionHandler( this );
    
    /***
     * Binds this client to a {@link MessengerService ServiceMessenger} using the specified
     * <code>serviceClass</code>.
     */
    public void bind( Context context, Class serviceClass, boolean autoRegister ) {
        // A bind while already bound is ignored, including its autoRegister value.
        if ( !this.bound ) {
            this.bound = context.bindService( new Intent( context, serviceClass ), this.connection, Context.BIND_AUTO_CREATE );
            // Stored even when bindService returned false.
            this.autoRegister = autoRegister;
        }
    }
    
    /**
     * Disconnects from this client's associated {@link MessengerService ServiceMessenger}.
     * Stops any further messages to this client from being processed, then
     * sends a <code>MSG_UNREGISTER</code> message to the connected service.
     */
    public void unregister() {
        //Stop the incoming handler from processing any more messages,
        //then disconnect from the service.
        this.autoRegister = false;
        // Cleared before sending, so MessengerHandler drops anything still in flight.
        if (this.registered) {
            this.registered = false;
            if (this.serviceMessenger != null) {
                try {
                    Message msg = Message.obtain( null, ServiceClient.MSG_UNREGISTER );
                    msg.replyTo = this.replyMessenger;
                    this.serviceMessenger.send( msg );
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service
                    // has crashed.
                }
            }
        }
    }
    
    /**
     * Unbinds this client from its associated {@link MessengerService ServiceMessenger}.
     */
    public void unbind( Context context ) {
        // Unregisters first, while serviceMessenger is still set, so the service can drop this
        // client.
        this.unregister();
        if ( this.bound ) {
            this.bound = false;
            // Called here directly because unbindService does not trigger onServiceDisconnected.
            onDisconnected();
            context.unbindService( connection );
        }
    }

    /**
     * Sends <code>msg</code> to this client's associated {@link MessengerService ServiceMessenger}.
     */
    public boolean send( int what, int arg1 ) {
        return send(Message.obtain( null, what, arg1, 0 ));
    }

    /**
     * Sends <code>msg</code> to this client's associated {@link MessengerService ServiceMessenger}.
     */
    public boolean send(Message msg) {
        // Returns false when not connected or the service has died. The message is not queued.
        if (this.serviceMessenger == null) {
            // The service is not connected.
            return false;
        } else {
            try {
                this.serviceMessenger.send(msg);
                return true;
            } catch (RemoteException ex) {
                // The service has crashed.  Treat as service is not connected.
                return false;
            }
        }
    }
    
    
    /**
     * Service-defined message codes must avoid -1 and -2, because IncomingHandler consumes these
     * two itself.
     */
    static final int MSG_UNREGISTER = -2;
    
    static final int MSG_REGISTER = -1;
    
}
