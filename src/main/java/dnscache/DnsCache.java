package dnscache;

import dnsresolver.QueryCallback;
import dnsresolver.Question;
import dnsresolver.Sender;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The resolver's answer cache: a question asked again before its answer runs
 * out is answered from here; any other goes to the upstream servers.
 */
public class DnsCache implements Sender {

    private static final class Entry {
        final byte[] message;
        final long expires;

        Entry(byte[] message, long expires) {
            this.message = message;
            this.expires = expires;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /**
     * The key is the opcode, '+' or '-' for recursion desired, and each question on its own line,
     * all lowercased so names that differ only in case share an entry. Example: opcode 0 with RD
     * set gives "0+" and then a line per question.
     */
    private static String key(int opcode, boolean recursionDesired, Question[] questions) {
        StringBuilder key = new StringBuilder().append(opcode).append(recursionDesired ? '+' : '-');
        for (Question question : questions) key.append('\n').append(question);
        return key.toString().toLowerCase();
    }

    @Override
    public void send(int opcode, boolean recursionDesired, Question[] questions, QueryCallback callback) {
        String key = key(opcode, recursionDesired, questions);
        Entry entry = entries.get(key);
        // expires is an absolute time in milliseconds. An entry that expires exactly now counts as
        // expired.
        if (entry != null && entry.expires - System.currentTimeMillis() > 0) {
            callback.onReply(entry.message, entry.expires);
        } else {
            // remove(key, entry) removes only this stale entry, so a fresh one stored meanwhile
            // stays.
            if (entry != null) entries.remove(key, entry);
            callback.resend();
        }
    }

    @Override
    public void sendCached(int opcode, boolean recursionDesired, Question[] questions, byte[] message, int offset, int length, long time) {
        // The cache keeps its own copy, so later writes to the caller's buffer cannot change a
        // cached answer.
        byte[] copy = new byte[length];
        System.arraycopy(message, offset, copy, 0, length);
        entries.put(key(opcode, recursionDesired, questions), new Entry(copy, time));
    }
}
