package app.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class ConnectionHandler implements ServiceConnection {
    final ServiceClient client;
    
    ConnectionHandler( ServiceClient client ) {
        this.client = client;
    }

    @Override
    public void onServiceConnected( ComponentName className, IBinder service ) {
        // Set before registering and before onConnected, so both can already send to the service.
        this.client.serviceMessenger = new Messenger( service );

        if ( this.client.autoRegister ) {
            // Register ourselves with the service
            // so it knows where to send stuff to us.
            try {
                Message msg = Message.obtain( null, ServiceClient.MSG_REGISTER );
                msg.replyTo = this.client.replyMessenger;
                this.client.serviceMessenger.send( msg );
                // Only set after a successful send. If registration fails, registered stays false
                // and MessengerHandler drops replies.
                this.client.registered = true;
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service
                // has crashed.
            }
        }
        
        this.client.onConnected();            
    }

    @Override
    public void onServiceDisconnected( ComponentName className ) {
        // This is called when the connection with the service has been
        // unexpectedly disconnected -- that is, its process crashed.
        this.client.serviceMessenger = null;
        // Cleared so MessengerHandler stops delivering messages that arrive after the service
        // died.
        this.client.registered = false;
        this.client.onDisconnected();
    }
}
