package dnsresolver;

/**
 * Answers one client request. The recursive field receives the datagram argument of
 * Resolver.handle and is passed on as the transport's datagram flag.
 */
class SigningCallback implements QueryCallback {
	final Resolver owner;
	private final boolean recursive;
	private final byte[] request;
	private final PacketSink sink;
	private final int opcode;
	private final boolean flag;
	private final Question[] questions;
	private final int length;


	SigningCallback(Resolver owner, boolean recursive, byte[] request, PacketSink sink, int opcode, boolean flag, Question[] questions, int length) {
		this.owner = owner;
		this.recursive = recursive;
		this.request = request;
		this.sink = sink;
		this.opcode = opcode;
		this.flag = flag;
		this.questions = questions;
		this.length = length;
	}

	/**
	 * time is absolute in milliseconds. For example, 40500 ms ahead gives ttl_sec 40, because the
	 * division rounds down.
	 */
	@Override public void onReply(byte[] message, long time) {
		// remaining validity of the reply in seconds
		long ttl_sec = (time - System.currentTimeMillis()) / 1000L;
		// Bit 0x02 of byte 2 is the TC flag.
		if (ttl_sec <= 0 || (recursive && (message[2] & 0x02) != 0)) {
			// expired, or truncated while a full reply is needed: query the servers again
			resend();
		} else {
			// without the flag the reply is limited to 512 bytes
			final byte[] response;
			    response = new byte[recursive ? message.length : Math.min(message.length, 512)];
			    System.arraycopy(message, 0, response, 0, response.length);
			// restore the request id and mark the reply as truncated if it was cut
			response[0] = request[0];
			response[1] = request[1];
			if (response.length < message.length) response[2] |= 0x02;

			// skip the question section
			int position = 12;
			int count = ((response[4] & 0xFF) << 8) + (response[5] & 0xFF);
			for (int i=0; i<count; i++) {
				position = Question.skipName(response, position, response.length - position);
				if (position < 0) break;
			}
			// position is negative only if a question name could not be skipped, and then the TTLs
			// are left unchanged.
			if (position > 0) {
				// add the remaining validity to the Time to Live field of all resource records
				count = ((response[6] & 0xFF) << 8) + (response[7] & 0xFF) +
				        ((response[8] & 0xFF) << 8) + (response[9] & 0xFF) +
				        ((response[10] & 0xFF) << 8) + (response[11] & 0xFF);
				for (int i=0, _ttl; i<count; i++) {
					position = Question.skipName(response, 0 + position, response.length - position);
					// Stops at the first record that runs past the copy, so the later records of a
					// cut reply stay as they are.
					if (position <= 0 || response.length - position < 6) break;
					// Adds the remaining seconds: a stored 240 with 40 s left becomes 280.
					_ttl = (int) (
							((response[position  ] & 0xFFL) << 24) +
							((response[position+1] & 0xFFL) << 16) +
							((response[position+2] & 0xFFL) << 8 ) +
							( response[position+3] & 0xFFL)
					) + (int) ttl_sec;
					response[position++] = (byte) (_ttl >>> 24);
					response[position++] = (byte) (_ttl >>> 16);
					response[position++] = (byte) (_ttl >>>  8);
					response[position++] = (byte) _ttl;
					// skip the record contents
					position += 2 + ((response[position] & 0xFF) << 8) + (response[position + 1] & 0xFF);
				}
			}
			sink.write(response, 0, response.length);
		}
	}

	/**
	 * Each call draws a new random order and starts from its first server, which is why
	 * PendingQuery starts index at 1.
	 */
	@Override public void resend() {
		// pick a random order of resolvers
		PendingQuery query = new PendingQuery(opcode, flag, questions, request, (int[]) owner.slots.sample(owner.random), sink);
		// The slot becomes the request id so ResponseHandler can find this query. request is also
		// the query's packet, so every send overwrites these bytes.
		int _id = owner.cache.put(owner.keys[query.order[0]], recursive, query);
		request[0] = (byte) (_id >> 8);
		request[1] = (byte) _id;

		// send the query; the reply is handled by the ResponseHandler
		owner.transport.send(owner.keys[query.order[0]], request, 0, length, recursive);
	}
}
