package app.tunnel2;

/**
 * LCP (RFC 1661): takes the peer's MRU, ACCM, magic number and compression options,
 * asks for PAP authentication, answers echoes (in {@link PacketHandler}).
 */
class LcpHandler extends FrameHandler {
	private final CipherSession session;
	private boolean requestSent;

	LcpHandler(PppLink context, CipherSession session) {
		// 0xC021 is LCP's PPP protocol number.
		super(context, 0xC021);
		this.session = session;
	}

	/** Our Configure-Request: authenticate with PAP. */
	void open() {
		if (!requestSent) {
			requestSent = true;
			// Option 3 (authentication protocol), length 4, value 0xC023, which is PAP.
			send(new byte[] { 3, 4, (byte) 0xC0, 0x23 });
		}
	}

	@Override
	protected byte[][] splitPayload(byte type, byte[] payload) {
		// Any other option, including 3 and 4, is rejected.
		switch (type) {
		case 1: // MRU
		case 2: // ACCM
		case 5: // magic number
		case 7: // protocol field compression
		case 8: // address and control field compression
			return null;
		default:
			return EMPTY_ARRAYS;
		}
	}

	@Override
	protected void handleFrame(byte type, byte[] payload) {
		switch (type) {
		case 1:
			// Big-endian: bytes 0x05 0xDC give 1500.
			context.options.setMtu((payload[0] & 0xFF) << 8 | payload[1] & 0xFF);
			break;
		case 2:
			context.options.setTxAccm((payload[0] & 0xFF) << 24 | (payload[1] & 0xFF) << 16 | (payload[2] & 0xFF) << 8 | payload[3] & 0xFF);
			break;
		case 7:
			// Protocol field compression marks the link up.
			context.linkUp = true;
			break;
		case 8:
			context.options.setTxCompression(true);
			break;
		default:
			break;
		}
	}

	/** The peer's request was acknowledged: ours goes out too. */
	@Override
	protected void onResync() {
		open();
	}

	@Override
	protected void onAck(byte seq) {
	}

	/** The peer can't do PAP: there is no way in. */
	@Override
	protected void onData(byte chan, boolean critical, byte[] data) {
		session.close();
	}

	/**
	 * Terminate-Ack (code 6) arrives here, so the link is over.
	 */
	@Override
	protected void onNack(byte seq) {
		session.close();
	}

	@Override
	protected void onCloseRequest() {
		session.close();
	}
}
