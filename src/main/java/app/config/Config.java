package app.config;

import dnsresolver.Question;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names learnt from the DNS answers that pass through the phone, so that
 * host rules can match an address by the name it was looked up under.
 */
public class Config {
    /**
     * Keys are IPv4 addresses packed big-endian into an int. Every address from one reply shares
     * the same name array.
     */
    private final ConcurrentHashMap<Integer, String[]> names = new ConcurrentHashMap<>();

    /** Takes a DNS reply and remembers the question's name for each A record. */
    public void onPacket(byte[] message, int offset, int length) {
        // 12 bytes is the DNS header. Bit 0x80 of byte 2 is the response flag, so queries are
        // ignored.
        if (length < 12 || (message[offset + 2] & 0x80) == 0) return;
        int questions = (message[offset + 4] & 0xFF) << 8 | message[offset + 5] & 0xFF;
        int answers = (message[offset + 6] & 0xFF) << 8 | message[offset + 7] & 0xFF;
        // Only replies with exactly one question are used. That question's name is given to every
        // A record, even one under a different owner name.
        if (questions != 1) return;
        Question question = new Question(message, offset, length, 12);
        if (question.labels == null) return;
        String[] name = new String[question.labels.length];
        for (int i = 0; i < name.length; i++) name[i] = new String(question.labels[i].array, question.labels[i].offset, question.labels[i].length);
        int end = offset + length, position = question.end;
        // These offsets take skipName to end past the record's type and class. Type is read four
        // bytes back, the data length at +4 after the four-byte TTL, and the data starts at +6.
        for (int i = 0; i < answers && position > 0; i++) {
            position = Question.skipName(message, position, end - position);
            if (position < 0 || position + 6 > end) return;
            int type = (message[position - 4] & 0xFF) << 8 | message[position - 3] & 0xFF;
            int dataLength = (message[position + 4] & 0xFF) << 8 | message[position + 5] & 0xFF;
            position += 6;
            if (type == 1 && dataLength == 4 && position + 4 <= end) {
                names.put((message[position] & 0xFF) << 24 | (message[position + 1] & 0xFF) << 16
                        | (message[position + 2] & 0xFF) << 8 | message[position + 3] & 0xFF, name);
            }
            // Every record's data is skipped, A or not, to reach the next record.
            position += dataLength;
        }
    }

    /** The labels of the name an IPv4 address was last looked up under; none if unknown. */
    public String[] lookup(int address) {
        String[] name = names.get(address);
        // Unknown addresses give a fresh empty array, never null.
        return name != null ? name : new String[0];
    }
}
