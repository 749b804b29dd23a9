package app.tunnel2;

import app.util.Constants;
import frame.ip.Frame;
import frame.ip.FrameType;

/**
 * A PPP control protocol packet has a code, an identifier and a 16-bit length that counts the
 * 4-byte header. Answers queue up here, and the framing drains them through read().
 */
abstract class PacketHandler implements Frame {
	protected final PppLink context;
	private PacketNode outHead, freeHead = null;
	private final int channelId;
	private int sessionId = 0;
	private byte sequence = 0;

	public PacketHandler(PppLink context, int chan) {
		this.context = context;
		this.channelId = chan;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public void receive(byte[] data, int off, int avail) {
		// A packet that is longer than avail is dropped without an answer.
		int length = ((int)(data[off + 2] & 0xFF) << 8) | (int)(data[off + 3] & 0xFF);
		if(avail >= length) {
			byte[] temp;
			switch(data[off]) {
			// Configure-Nak (3) or Configure-Reject (4) of our own request; critical is true for a
			// Nak.
			case 3:
			case 4:
				temp = new byte[length-4];
				System.arraycopy(data, off + 4, temp, 0, length-4);
				onData(data[off+1], data[off] == 3, temp);
				break;

			case 2:
				onAck(data[off+1]);
				break;

			case 6:
				onNack(data[off+1]);
				break;

			case 1:
				temp = new byte[length-4];
				System.arraycopy(data, off + 4, temp, 0, length-4);
				ProcessResult result = parseMessage(temp);
				if(result == null) {
					// The Ack is the received request with its code changed in place. onResync
					// runs first, so our own Configure-Request is queued ahead of the Ack.
					data[off] = 0x02;
					onResync();
					sendRaw(data, off, length);
				} else if(result.payload == null) {
					if(!result.silent) {
						data[off] = 0x02;
						onResync();
						sendRaw(data, off, length);
					}
				} else {
					// Silent means Configure-Reject (4), otherwise Configure-Nak (3), both under
					// the request's identifier.
					sendMessage((byte)(result.silent ? 4 : 3), data[off + 1], result.payload);
				}
				break;

			case 7:
			case 8:
			case 10:
			case 11:
				//Ignore
				break;

			case 9:
				System.out.println("Received Echo Request. Sending Reply.");
				// The Echo-Reply keeps the identifier and data, with the magic number (bytes 4 to
				// 7) zeroed.
				data[off] = 10;
				data[off + 4] = 0;
				data[off + 5] = 0;
				data[off + 6] = 0;
				data[off + 7] = 0;
				sendRaw(data, off, length);
				break;

			case 5:
				onCloseRequest();
				// The Terminate-Ack goes out after the handler has reacted to the close.
				data[off] = 6;
				sendRaw(data, off, length);
				break;

			default:
				temp = new byte[length-4];
				System.arraycopy(data, off + 4, temp, 0, length-4);
				Packet packet = decodeMessage(data[off], temp);
				if(packet == null) {
					// With no decoder, an unknown code is answered with a Code-Reject carrying the
					// received bytes.
					sendSequenced((byte)7, data, off, avail);
				} else {
					length = 4 + packet.payload.length;
					// The session id takes 4 bytes between the header and the payload.
					if(packet.hasSession) length += 4;

					PacketNode node = allocBuffer(length);
					node.data[0] = packet.type;
					node.data[1] = data[off + 1];
					node.data[2] = (byte)(length >>> 8);
					node.data[3] = (byte)(length);
					if(packet.hasSession) {
						node.data[4] = (byte)(sessionId >>> 24);
						node.data[5] = (byte)(sessionId >>> 16);
						node.data[6] = (byte)(sessionId >>> 8);
						node.data[7] = (byte)(sessionId);
						System.arraycopy(packet.payload, 0, node.data, 8, packet.payload.length);
					} else {
						System.arraycopy(packet.payload, 0, node.data, 4, packet.payload.length);
					}
					enqueue(node);
				}
			}
		}
	}

	protected Packet decodeMessage(byte type, byte[] payload) {
		return null;
	}

	protected void sendMessage(byte type, byte sequence, byte[] payload) {
		if(payload == null) payload = Constants.EMPTY_BYTES;
		PacketNode node = allocBuffer(payload.length+4);
		node.data[0] = type;
		node.data[1] = sequence;
		node.data[2] = (byte)((payload.length+4) >>> 8);
		node.data[3] = (byte)(payload.length+4);
		System.arraycopy(payload, 0, node.data, 4, payload.length);
		enqueue(node);
	}

	private void sendRaw(byte[] data, int offset, int length) {
		PacketNode node = allocBuffer(length);
		System.arraycopy(data, offset, node.data, 0, length);
		enqueue(node);
	}

	private PacketNode allocBuffer(int size) {
		PacketNode node;
		if(freeHead != null) {
			node = freeHead;
			freeHead = node.next;
			// A reused array may be longer than needed; only length bytes are sent.
			if(node.data.length < size) node.data = new byte[size];
		} else {
			node = new PacketNode();
			node.data = new byte[size];
		}
		node.length = size;

		return node;
	}

	private void enqueue(PacketNode node) {
		node.next = null;
		if(node.length > 1000) System.out.println("Hello!");
		// replies leave in the order they were made
		if(outHead == null) {
			outHead = node;
		} else {
			// Walks to the tail, so each enqueue is linear in the queue length.
			PacketNode last = outHead;
			while(last.next != null) last = last.next;
			last.next = node;
		}
	}

	protected byte sendSequenced(byte type, byte[] payload, int off, int len) {
		if(payload == null) payload = Constants.EMPTY_BYTES;
		PacketNode node = allocBuffer(len+4);
		node.data[0] = type;
		node.data[1] = sequence;
		node.data[2] = (byte)((len+4) >>> 8);
		node.data[3] = (byte)(len+4);
		System.arraycopy(payload, off, node.data, 4, len);
		enqueue(node);
		// The identifier is a byte and wraps from 127 to -128.
		return sequence++;
	}

	protected byte send(byte[] payload) {
		return sendSequenced((byte)1, payload, 0, payload.length);
	}

	protected abstract void onData(byte chan, boolean critical, byte[] data);

	protected abstract void onAck(byte seq);

	protected abstract void onNack(byte seq);

	protected abstract void onResync();

	protected abstract ProcessResult parseMessage(byte[] data);

	protected abstract void onCloseRequest();

	@Override
	public boolean available() {
		return outHead != null;
	}

	@Override
	public int read(byte[] data, int off, int avail) {
		int len = 0;
		if(outHead != null) {
			len = outHead.length;
			// A packet that doesn't fit throws and stays queued.
			if(len > avail) throw new IllegalArgumentException();
			System.arraycopy(outHead.data, 0, data, off, len);
			PacketNode next = outHead.next;
			// The sent node goes onto the free list for allocBuffer to reuse.
			outHead.next = freeHead;
			freeHead = outHead;
			outHead = next;
		}
		return len;
	}

	@Override
	public FrameType getType3() {
		return FrameType.PPPCP;
	}

	@Override
	public int getCode() {
		return channelId;
	}
}
