package dnsresolver;

/**
 * State of one client request while the servers in order are tried one after another.
 */
class PendingQuery {
	/** Request opcode. */
	public final int opcode;

	/** Recursion desired flag of the request. */
	public final boolean recursive;

	/** DNS questions of the request. */
	public final Question[] questions;

	/** Request packet and its original id bytes. */
	public final byte[] packet;
	/**
	 * These are copied out because packet[0] and packet[1] are overwritten with a cache slot id
	 * before each send.
	 */
	public final byte idHigh, idLow;

	/** indexes of resolvers from a resolver list. */
	public final int[] order;

	/** Where the reply is sent. */
	public final PacketSink sink;

	/** Next index in the order array to allocate resolver from. */
	public int index;


	public PendingQuery(int opcode, boolean recursive, Question[] questions, byte[] packet, int[] order, PacketSink sink) {
		this.opcode = opcode;
		this.recursive = recursive;
		this.questions = questions;
		this.packet = packet;
		this.idHigh = packet[0];
		this.idLow = packet[1];
		this.order = order;
		this.sink = sink;
		this.index = 1;  // the first resolver in the order is queried when the query is created
	}
}
