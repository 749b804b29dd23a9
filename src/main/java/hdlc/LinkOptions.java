/*
 * Link settings an HdlcCodec applies: compression flags, receive and transmit ACCMs, MRU and MTU
 * sizes, reset.
 */
package hdlc;

public interface LinkOptions {
	void setRxCompression(boolean rxCompression);
	void setTxCompression(boolean txCompression);
	void setRxAccm(int rxAccm);
	void setTxAccm(int txAccm);
	void setMru(int mru);
	void setMtu(int mtu);
	void reset();
}
