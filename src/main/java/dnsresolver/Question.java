package dnsresolver;

import java.util.Arrays;
import names.TypeNames;
import app.buffer.slice.ByteSlice;


/**
 * A DNS question: its name labels, type and class.
 */
public final class Question implements Cloneable {

	public final ByteSlice[] labels;
	public final int type, dclass;
	public final int end;    // position just past a parsed question, -1 otherwise

	/** Makes a deep copy of a question. */
	@Override public Object clone() {
		return this.copy();
	}

	/**
	 * @param name fully qualified domain name
	 * @param type DNS RR type code
	 * @param dclass DNS RR class code
	 */
	public Question(String name, int type, int dclass) {
		// getBytes uses the platform's default charset.
		byte[] data = name.getBytes();
		int stop = data.length;
		// the root domain has no labels
		if (stop == 0 || (stop == 1 && data[0] == '.')) {
			labels = new ByteSlice[0];
			this.type = type;
			this.dclass = dclass;
			this.end = -1;
		} else {
			// A trailing dot is dropped, so "a.b." and "a.b" give the same labels.
			if (data[stop-1] == '.') {
				stop--;
			}
			int qlen = 1;
			for (int i=0; i<stop; i++) {
				if (data[i] == '.') qlen++;
			}
			labels = new ByteSlice[qlen];
			this.type = type;
			this.dclass = dclass;
			end = -1;
			int count = 0;
			qlen = 0;
			for (int i=0; i<stop; i++) {
				if (data[i] == '.') {
					// Empty labels (a leading dot, or "a..b") are rejected. Labels share the
					// name's byte array rather than copying it.
					if (i == qlen) throw new IllegalArgumentException();
					labels[count++] = new ByteSlice(data, qlen, i - qlen);
					qlen = i+1;
				}
			}
			// This catches an empty last label. Example: "a.." loses one dot above and then fails
			// here.
			if (stop == qlen) throw new IllegalArgumentException();
			labels[count] = new ByteSlice(data, qlen, stop - qlen);
		}
	}

	/** Constructs a question from {@code byte[]} representation which has been already parsed. */
	public Question(ByteSlice[] name, int type, int dclass) {
		// The array is stored as given, not copied.
		this.labels = name;
		this.type = type;
		this.dclass = dclass;
		this.end = -1;
	}

	/** Parses a question of a DNS message; {@code labels} is {@code null} if it is malformed. */
	public Question(byte[] message, int offset, int length, int from) {
		// from is counted from offset, and pointer targets are counted from offset too.
		final int end = offset + length, start = offset + from;
		// qlen starts at 1, so labels receives qlen - 1 entries. jump is an upper bound that drops
		// with each pointer, so pointer loops end.
		int qlen = 1, from_ptr = -1, jump = end;
		int i;
		for (i = start; message[i] != 0x00; ) {
			// Any length byte above 63 is taken as a pointer, and its low 14 bits give the target.
			if ((message[i] & 0xFF) > 63) {
				// After the first pointer, type and class follow its two bytes.
				if (from_ptr < 0) from_ptr = i + 2;
				i = offset + ((message[i + 1] & 0xFF) + ((message[i] & 0x3F) << 8));
				// each pointer must lead strictly before the previous target
				if (i >= jump) { labels = null;  type = -1;  dclass = -1;  this.end = -1;  return; }
				jump = i;
			} else {
				i = i + (message[i] & 0x3F) + 1;
				qlen++;
			}
			if (i >= end) { labels = null;  type = -1;  dclass = -1;  this.end = -1;  return; }
		}
		// When there is no pointer, type and class follow the terminating zero byte.
		if (from_ptr < 0) from_ptr = i + 1;
		// Type and class need four more bytes within the message.
		if (from_ptr + 4 > end) { labels = null;  type = -1;  dclass = -1;  this.end = -1;  return; }

		// collect labels which passed checks above
		labels = new ByteSlice[qlen - 1];
		qlen = 0;
		// This second walk skips all checks. It relies on the first pass having accepted every
		// step.
		for (i = start; message[i] != 0x00; ) {
			if ((message[i] & 0xFF) > 63) {
				i = offset + ((message[i + 1] & 0xFF) + ((message[i] & 0x3F) << 8));
			} else {
				labels[qlen++] = new ByteSlice(message, i + 1, message[i] & 0x3F);
				i = i + (message[i] & 0x3F) + 1;
			}
		}

		// Type and class are big-endian 16-bit values. end is left just past the class.
		this.type = ((message[from_ptr++] & 0xFF) << 8) + (message[from_ptr++] & 0xFF);
		this.dclass = ((message[from_ptr++] & 0xFF) << 8) + (message[from_ptr++] & 0xFF);
		this.end = from_ptr;
	}

	/** Takes a deep copy of a message Question for further storage. */
	public Question copy() {
		// The copy puts all label bytes into one array sized to their total.
		int size = 0;
		for (ByteSlice s : labels) size += s.length;
		ByteSlice[] copy = new ByteSlice[labels.length];
		byte[] data = new byte[size];
		
		// copy all labels into a single buffer
		int count = 0, from = 0;
		for (ByteSlice s : labels) {
			System.arraycopy(s.array, s.offset, data, from, s.length);
			copy[count] = new ByteSlice(data, from, s.length);
			from += s.length;
			count++;
		}
		return new Question(copy, type, dclass);
	}

	/**
	 * end is left out here and in equals, so a parsed question can equal a built one.
	 */
	@Override public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(labels);
		result = prime * result + type;
		result = prime * result + dclass;
		return result;
	}

	@Override public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || !(obj instanceof Question)) return false;
		Question other = (Question) obj;
		if (type != other.type) return false;
		if (dclass != other.dclass) return false;
		return Arrays.equals(labels, other.labels);
	}

	/** Prints question in human-readable form. */
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		boolean vacant = true;
		for (ByteSlice s : labels) {
			if (vacant) vacant = false;
			else b.append('.');
			b.append(new String(s.array, s.offset, s.length));
		}
		// Output is the labels joined by dots, a trailing dot, a space, then the class and type
		// names. The root gives "." alone before them.
		return b.append('.').append(' ')
				.append(TypeNames.className(dclass))
				.append(' ')
				.append(TypeNames.typeName(type)).toString();
	}

	/**
	 * Helper method to skip logical <b>&lt;NAME&gt;</b> sections in DNS messages.
	 * @return the offset just past the name and the four bytes following it, or -1 if the message is malformed
	 */
	public static int skipName(byte[] array, int offset, int limit) {
		// Example: "\3www\0" at offset 0 reaches the zero at 4 and returns 9, which is the zero
		// byte plus four bytes of type and class.
		if (limit > 0) {
			int bound = offset + limit;
			do {
				if (array[offset] == 0) {
					// terminating zero followed by type and class
					if ((offset += 5) <= bound) return offset;
					else return -1;
				}
				if ((array[offset] & 0xFF) > 63) {
					// compression pointer (2 bytes) followed by type and class
					if ((offset += 6) <= bound) return offset;
					else return -1;
				}
				// skip the label
				offset += (array[offset] & 0x3F) + 1;
			} while (offset <= bound);
		}
		return -1;
	}
}
