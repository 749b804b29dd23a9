package app.service;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

class IncomingHandler extends Handler {
    final MessengerService service;
    
    IncomingHandler( MessengerService service ) {
        this.service = service;
    }

    @Override
    public void handleMessage( Message msg ) {
        // Codes -1 and -2 are consumed here. A registration message with no replyTo is ignored and
        // never reaches onMessage.
        if ( msg.what == ServiceClient.MSG_REGISTER || 
             msg.what == ServiceClient.MSG_UNREGISTER ) {
            //We handle clients who connect or disconnect.
            if ( msg.replyTo != null ) {
                //Add or remove the client from the list of clients.
                synchronized ( service.clients ) {
                    // Done under the clients lock because broadcast iterates and prunes the same
                    // list.
                    if ( msg.what == ServiceClient.MSG_REGISTER ) {
                        // A client that registers twice is added twice and receives each broadcast
                        // twice.
                        service.clients.add( msg.replyTo );
                    } else {
                        service.clients.remove( msg.replyTo );
                    }
                }
                
                //And give the client an opportunity to respond.
                if ( msg.what == ServiceClient.MSG_REGISTER ) {
                    // Called outside the lock, so a slow callback does not block broadcast.
                    try {
                        service.onClientConnected( msg.replyTo );
                    } catch ( RemoteException ex ) {
                        //The client is unreachable; ignored.
                    }
                }
            }
        } else {
            //It's not a registration or unregistration message.
            //Treat it as a "real" message for this service.
            service.onMessage( msg );
        }
    }
}
