package dnsresolver;

class ResponseHandler implements ReplyListener {
	final Resolver owner;
	
	ResponseHandler(Resolver owner) {
		this.owner = owner;
	}
	
	/**
	 * Matches a reply to its query, then accepts it, returns it once no servers are left, or moves
	 * on to the next server.
	 */
	@Override public void onReply(byte[] server, byte[] message, int offset, int length, boolean datagram) {
		// if packet cannot be a response, just ignore it
		if (length < 12 || (message[offset+2] & 0x80) == 0) {
			return;
		}

		// now determine the exact query
		final PendingQuery query = (PendingQuery) owner.cache.take(server, datagram, ((message[offset] & 0xFF) << 8) + (message[offset+1] & 0xFF));
		if (query == null) return;

		// skip the question section, we already have the parsed questions
		int position = offset+12;
		int query_count = ((message[offset+4] & 0xFF) << 8) + (message[offset+5] & 0xFF);
		for (int i = 0; i < query_count; i++) {
			// A negative position means the name could not be skipped, and the reply is treated as
			// unusable.
			position = Question.skipName(message, position, offset + length - position);
			if (position < 0) {
				retry(query, datagram);
				return;
			}
		}

		// the end of the message, there are 3 RR sections
		final int tail = offset + length;
		// This is the sum of three 16-bit counts, so it is at most 196605.
		final int count = ((message[offset+6] & 0xFF) << 8) + (message[offset+7] & 0xFF) +
			((message[offset+8] & 0xFF) << 8) + (message[offset+9] & 0xFF) +
			((message[offset+10] & 0xFF) << 8) + (message[offset+11] & 0xFF);

		// positions of the TTL fields of all records; also determine minTimeToLive
		final int[] order = new int[count];
		long minTimeToLive = Long.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			position = Question.skipName(message, position, tail - position);
			// After the name there must be room for the 4 TTL bytes and the 2-byte length.
			if (position < 0 || tail - position < 6) {
				retry(query, datagram);
				return;
			}
			order[i] = position;

			// The TTL is read as an unsigned 32-bit value into a long, so 0xFFFFFFFF stays
			// positive.
			minTimeToLive = Math.min(minTimeToLive,
					((message[position  ] & 0xFFL) << 24) +
					((message[position+1] & 0xFFL) << 16) +
					((message[position+2] & 0xFFL) << 8 ) +
					( message[position+3] & 0xFFL)
			);
			position += 4;

			// skip the record contents
			position += 2 + ((message[position] & 0xFF) << 8) + (message[position + 1] & 0xFF);
		}

		boolean authoritative = (message[offset+2] & 0x04) != 0;
		switch (message[offset + 3] & 0x0F) {
			case 0:
				// NOERROR: report the reply with TTLs made relative to the minimal one
				if (minTimeToLive > 0) {
					// Example: TTLs 300 and 60 give a minimum of 60. sendCached sees 240 and 0,
					// valid for 60 s from now.
					for (int ttlPosition : order) {
						long ttl = ((message[ttlPosition  ] & 0xFFL) << 24) +
								((message[ttlPosition+1] & 0xFFL) << 16) +
								((message[ttlPosition+2] & 0xFFL) << 8 ) +
								( message[ttlPosition+3] & 0xFFL) - minTimeToLive;
						message[ttlPosition  ] = (byte) (ttl >>> 24);
						message[ttlPosition+1] = (byte) (ttl >>> 16);
						message[ttlPosition+2] = (byte) (ttl >>>  8);
						message[ttlPosition+3] = (byte) ttl;
					}
					owner.sender.sendCached(query.opcode, query.recursive, query.questions, message, offset, length,
						1000L * minTimeToLive + System.currentTimeMillis());
					// Adds the minimum back so the client gets the server's TTLs. This must run
					// after sendCached, which reads the shifted buffer.
					for (int ttlPosition : order) {
						long ttl = ((message[ttlPosition  ] & 0xFFL) << 24) +
								((message[ttlPosition+1] & 0xFFL) << 16) +
								((message[ttlPosition+2] & 0xFFL) << 8 ) +
								( message[ttlPosition+3] & 0xFFL) + minTimeToLive;
						message[ttlPosition  ] = (byte) (ttl >>> 24);
						message[ttlPosition+1] = (byte) (ttl >>> 16);
						message[ttlPosition+2] = (byte) (ttl >>>  8);
						message[ttlPosition+3] = (byte) ttl;
					}
				}
				// Restores the client's id, which was replaced by the slot id when the query was
				// sent.
				message[offset] = query.idHigh;
				message[offset + 1] = query.idLow;
				query.sink.write(message, offset, length);
				return;
			case 3:
				// NXDOMAIN is accepted only from an authoritative server
				if (authoritative) {
					message[offset] = query.idHigh;
					message[offset + 1] = query.idLow;
					query.sink.write(message, offset, length);
					return;
				}
				break;
			default:
				break;
		}

		// no servers left: return the failed response
		if (query.index == query.order.length) {
			message[offset] = query.idHigh;
			message[offset + 1] = query.idLow;
			query.sink.write(message, offset, length);
			return;
		}

		// resend query to next server under a new id
		int slot = owner.cache.put(owner.keys[query.order[query.index]], datagram, query);
		// The slot becomes the big-endian 16-bit id. For example, 300 gives 0x01 0x2C.
		query.packet[0] = (byte) (slot >> 8);
		query.packet[1] = (byte) slot;
		owner.transport.send(owner.keys[query.order[query.index++]], query.packet, 0, query.packet.length, datagram);
	}

	/**
	 * Tries the next server after an unusable reply. Once all have been tried, it answers with QR
	 * set, the request's opcode and RD, and RCODE 2.
	 */
	private void retry(PendingQuery query, boolean datagram) {
		if (query.index == query.order.length) {
			// send servfail, nothing left for us to do anymore.
			query.sink.write(new byte[] {
					query.idHigh, query.idLow,
					(byte) ((query.opcode << 3) | 0x80 | (query.recursive? 0x01 : 0x00)), 0x02, 0, 0, 0, 0, 0, 0, 0, 0
			}, 0, 12);
		} else {
			// resend query according to the list of resolver indexes.
			int _id = owner.cache.put(owner.keys[query.order[query.index]], datagram, query);
			query.packet[0] = (byte) (_id >> 8);
			query.packet[1] = (byte) _id;
			owner.transport.send(owner.keys[query.order[query.index++]], query.packet, 0, query.packet.length, datagram);
		}
	}
}
