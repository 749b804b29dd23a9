package app.buffer2;

import app.window.MatchKey;

/**
 * This class is used for containing information needed
 * to track a connection. An active ConnectionEntry holds
 * either a timer, which is an open TcpConnection, or a
 * sender, which holds an incoming connection that has not
 * been accepted yet.
 */
class ConnectionEntry {

    MatchKey key;

    SenderTimer sender;

    TcpConnection timer;

    ConnectionEntry next;

    int seq;

    Integer ackNum;

    int time;

}
