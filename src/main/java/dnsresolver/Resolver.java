package dnsresolver;

import java.util.Random;
import sampling.CombinationSampler;
import sampling.Sampler;

/**
 * A simple DNS resolver. It relays each query to the configured servers one at a time, in a random
 * order, until one of them gives an acceptable reply.
 */
public class Resolver implements QueryHandler {
	final MessageCache cache;
	final Sender sender;
	final Transport transport;
	final byte[][] keys;
	final Sampler slots;
	final Random random;


	/**
	 * The servers are the keys passed to Transport.send. At least one is required.
	 */
	public Resolver(final Sender sender, Transport transport, byte[]...servers) {
		if (servers.length == 0) {
			throw new IllegalArgumentException();
		}
		this.cache = new MessageCache();
		this.sender = sender;
		this.transport = transport;
		this.keys = servers;
		// Each sample is used as an int[] order of indexes into keys.
		this.slots = new CombinationSampler(keys.length, keys.length);
		this.random = new Random();
		
		// Replies from the transport go to ResponseHandler, which looks up the pending query in
		// cache.
		transport.register(new ResponseHandler(this));
	}


	@Override public void handle(byte[] message, int offset, int length, boolean datagram, final PacketSink sink) {
		// A header needs 12 bytes. The FORMERR reply echoes the id, so it needs at least 2.
		if (length < 12 || (message[offset+2] & 0x80) != 0) {
			// FORMERR if request cannot be parsed or reply packet arrives
			if (length >= 2) {
				// Header with QR set, RCODE 1 and all counts zero. Flag bits are copied only when
				// those bytes exist.
				sink.write(new byte[] {
						message[offset],
						message[offset+1],
						(byte) (0x80 | (length >= 3? message[offset+2] & 0x79 : 0)),
						(byte) (0x01 | (length >= 4? message[offset+3] & 0xF0 : 0)),
						0,0,0,0,0,0,0,0
					}, 0, 12);
			}
			return;
		}
		// values to pass to sender in order to send a query
		int count = ((message[offset+4] & 0xFF) << 8) + (message[offset+5] & 0xFF);
		// The opcode is bits 3 to 6 of byte 2. For example, 0x01 gives opcode 0 with RD set.
		int opcode = (message[offset+2] >>> 3) & 0xF;
		boolean recursionDesired = (message[offset+2] & (byte) 1) != 0;

		Question[] questions = new Question[count];
		int position = 12;
		for (int i = 0; i < count; i++) {
			final Question parsed = new Question(message, offset, length, position);
			if (parsed.labels == null) {
				// FORMERR if a question cannot be parsed
				sink.write(new byte[] {
						message[offset], message[offset+1], (byte) (0x80 | (message[offset+2] & 0x79)),
						(byte) (0x01 | (message[offset+3] & 0xF0)), 0,0,0,0,0,0,0,0,
					}, 0, 12);
				return;
			}
			questions[i] = parsed.copy();
			// end is an absolute index, so it is made relative to offset for the next question.
			position = parsed.end - offset;
		}

		// This is a private copy, because resend overwrites its id bytes with cache slot ids.
		final byte[] request = new byte[length];
		System.arraycopy(message, offset, request, 0, length);
		sender.send(opcode, recursionDesired, questions, new SigningCallback(this, datagram, request, sink,
			opcode, recursionDesired, questions, length));
	}
}
