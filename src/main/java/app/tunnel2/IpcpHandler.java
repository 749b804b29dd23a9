package app.tunnel2;

/**
 * IPCP (RFC 1332, RFC 1877): hands the peer its address and DNS servers, and tells
 * it the gateway's.
 */
class IpcpHandler extends FrameHandler {
	private final int peerAddress, localAddress;
	private final Integer dns, dns2;
	private boolean requestSent;

	IpcpHandler(PppLink context, int peerAddress, int localAddress, Integer dns, Integer dns2) {
		// 0x8021 is IPCP's PPP protocol number.
		super(context, 0x8021);
		this.peerAddress = peerAddress;
		this.localAddress = localAddress;
		this.dns = dns;
		this.dns2 = dns2;
	}

	private static byte[] bytes(int address) {
		// Big-endian: 0x0A000001 gives {10, 0, 0, 1}.
		return new byte[] { (byte) (address >>> 24), (byte) (address >>> 16), (byte) (address >>> 8), (byte) address };
	}

	/**
	 * An unconfigured value or a length other than 4 is rejected. An exact match is accepted, and
	 * anything else is Nak'd with the wanted address.
	 */
	private static byte[][] expect(byte[] payload, Integer wanted) {
		if (wanted == null || payload.length != 4)
			return EMPTY_ARRAYS;
		byte[] value = bytes(wanted);
		return java.util.Arrays.equals(payload, value) ? null : new byte[][] { value };
	}

	@Override
	protected byte[][] splitPayload(byte type, byte[] payload) {
		switch (type & 0xFF) {
		case 3: // IP address
			// peerAddress is boxed and never null, so a 4-byte address option is never rejected.
			return expect(payload, peerAddress);
		case 129: // primary DNS
			return expect(payload, dns);
		case 131: // secondary DNS
			return expect(payload, dns2);
		default:
			return EMPTY_ARRAYS;
		}
	}

	@Override
	protected void handleFrame(byte type, byte[] payload) {
	}

	/** The peer's request was acknowledged: ours goes out too. */
	@Override
	protected void onResync() {
		// Sent at most once: option 3, length 6, with the gateway's own address.
		if (!requestSent) {
			requestSent = true;
			byte[] local = bytes(localAddress);
			send(new byte[] { 3, 6, local[0], local[1], local[2], local[3] });
		}
	}

	@Override
	protected void onAck(byte seq) {
	}

	@Override
	protected void onData(byte chan, boolean critical, byte[] data) {
	}

	@Override
	protected void onNack(byte seq) {
	}

	@Override
	protected void onCloseRequest() {
	}
}
