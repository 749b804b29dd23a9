package session;

/**
The reason for connection closure.
**/
public enum CloseReason {
   /**
   The connection has been closed for reading. Writing is possible.
   **/
   CLOSE_READ,
   
   /**
   The connection has been closed for writing. Reading is possible.
   **/
   CLOSE_WRITE,
   
   /**
   The connection has been closed for reading and writing.
   **/
   CLOSE_BOTH,
   
   /**
   The connection has been handed over to another handler.
   **/
   MIGRATE,
   
   /**
   The connection has been terminated.
   **/
   TERMINATE
}
