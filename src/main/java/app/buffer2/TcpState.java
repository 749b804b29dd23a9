package app.buffer2;

/** This class contains the various states for a TcpConnection. */
public enum TcpState {

	/** A synchronization request has been sent. */
	SYN_SENT

	/** A synchronization request has been received. */
	, SYN_RECEIVED

	/** The local client is ready for data transmission. */
	, ESTABLISHED

	/** A closing snychronization flag has been sent. */
	, FIN_WAIT_1

	/** Our outgoing stream is closed, but the incoming stream is open. */
	, FIN_WAIT_2

	/** A closing synchronization flag has been received, cannot send anymore. */
	, CLOSE_WAIT

	/** A simultaneous close was received. */
	, CLOSING

	/** A final synchronization message has been sent. */
	, LAST_ACK

; // TcpState enum

}
