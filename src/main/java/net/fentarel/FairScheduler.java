package net.fentarel;

/**
 * A byte scheduler that will order the delivery of bytes from various sources by weighted share
 * */
public class FairScheduler {

    /**
     * The chain of active bins
     */
    Bin activeBins = null;

    /**
     * The chain of recycled bins
     */
    Bin freeBins = null;

    /**
     * The chain of freed entries
     */
    Ticket freeEntries = null;

    /**
     * Bin traversal round marker
     */
    private int round = 0;

    /**
     * The byte sink
     */
    private final ByteSink sink;

    /**
     * Create a new bin scheduler
     * */
    public FairScheduler(ByteSink sink) {
        // The sink does the actual reading from whichever source read() picks.
        this.sink = sink;
    }

    /**
     * Enroll a source into the scheduler
     *
     * @param reader the source that the scheduler would pick bytes from
     * @param expectedRate the weight of this source
     *
     * @return a releasable ticket holder. Release to unregister from this scheduler.
     */
    public Releasable enqueue(ByteSource reader, int expectedRate) {
        // ~ validate creation param
        if (expectedRate < 1)
            throw new IllegalArgumentException();

        // ~ get or create the wrapper ticket
        Ticket result;
        // Reuse a released ticket when one exists, to avoid a new allocation.
        if (freeEntries == null) {
            result = new Ticket(this);
        } else {
            result = freeEntries;
            freeEntries = freeEntries.next;
        }

        // ~ move into bin
        result.source = reader;
        result.rate = expectedRate;
        // hasReadyEntry() increments round before checking marks, so this ticket is always visited
        // by its next pass.
        result.mark = round;
        // Tickets are grouped by weight: all sources with the same rate share one bin.
        insertEntry(result, expectedRate);

        // ~ done
        return result;
    }

    /**
     * Add a new ticket to the pool. If a bin exist for that priority, the
     * ticket is appended to it, otherwise a new bin is created. The new bin's
     * credit starts at the highest credit among the other active bins.
     *
     * @param entry the new entry to add to the pool
     */
    void insertEntry(Ticket entry, int priority) {
        // ~ find correct bin
        Bin bin = activeBins;
        // Tracks the highest credit among bins scanned; only used when a new bin is made. With no
        // active bins it stays Integer.MIN_VALUE.
        int minCredits = Integer.MIN_VALUE;
        while (bin != null) {

            // ~ matching weight ?
            if (bin.weight == priority) {
                break;
            }

            // ~ keep it
            if (bin.credit > minCredits) {
                minCredits = bin.credit;
            }

            // ~ next
            bin = bin.nextBin;
        }

        // ~ found
        if (bin != null) {
            entry.bin = bin;

            // ~ insert
            entry.prev = bin.lastEntry;
            // Inserted right after lastEntry and then made lastEntry, so rotation serves every
            // older ticket before the new one.
            entry.next = bin.lastEntry.next;
            entry.prev.next = entry;
            entry.next.prev = entry;

            // ~ update bin
            bin.lastEntry = entry;
            bin.count++;

            // ~ update share
            bin.share = (CREDIT_UNIT / (bin.count * bin.weight));

        } else {
            // ~ handle single item case
            entry.next = entry;
            entry.prev = entry;

            // ~ new bin
            if (freeBins == null) {
                bin = new Bin();
            } else {
                bin = freeBins;
                freeBins = bin.nextBin;
            }

            // ~ link
            entry.bin = bin;

            // ~ add it
            bin.count = 1;
            bin.weight = priority;
            // E.g. priority 1 gives 2^30 and priority 1024 gives 2^20; enqueue() already rejects
            // priorities below 1.
            bin.share = (CREDIT_UNIT / priority);
            // Starting at the highest credit seen keeps a new bin from winning a long run of picks
            // over existing bins.
            bin.credit = minCredits;

            // ~ insert into chain
            bin.lastEntry = entry;
            bin.nextBin = activeBins;
            activeBins = bin;
        }

        // ~ done
    }

    /**
     * 2^30: the credit level that triggers normalization and the base for shares.
     */
    private static final int CREDIT_UNIT = 1073741824;
    /**
     * Adding this to an int subtracts 2^31, e.g. a credit of 2^30 becomes -2^30.
     */
    private static final int DRAW_STEP = Integer.MIN_VALUE;

    /**
     * Write as many bytes as possible to the provided array, with weighted round
     * robin streams
     *
     * @param target the data target
     * @param offset in target
     * @param maxlen max number of bytes to read
     *
     * @return number of bytes copied, or 0 if no data available
     */
    public int read(byte[] target, int offset, int maxlen) {
        // Past this check at least one bin exists and one source is available, so the loop below
        // finds a bin and can stop.
        if (!hasReadyEntry())
            return 0;

        // ~ read
        Bin bin;
        do {

            // ~ find bin with least credit
            bin = null;
            // Strict comparison: on a tie, the bin nearest the head of the chain wins.
            int minCredits = Integer.MAX_VALUE;
            Bin test = activeBins;
            while (test != null) {

                if (test.credit < minCredits) {
                    bin = test;
                    minCredits = test.credit;
                }


                // ~ next
                test = test.nextBin;
            }

            // ~ take reading tickets
            bin.credit += bin.share;

            // ~ normalize credits
            if (bin.credit >= CREDIT_UNIT) {
                // Shifting every bin by the same amount keeps their order and keeps credits from
                // growing without bound.
                test = activeBins;
                while (test != null) {
                    test.credit += DRAW_STEP;
                    test = test.nextBin;
                }
            }

            // ~ rotate
            bin.lastEntry = bin.lastEntry.next;

            // ~ is source can't read, try the next one
        } while (!bin.lastEntry.source.available());

        // ~ read and align
        return sink.write(bin.lastEntry.source, target, offset, maxlen);
    }

    /**
     * Report whether any registered source has bytes available
     * */
    public boolean hasReadyEntry() {
        // A fresh round value lets each ticket be visited at most once per call without clearing
        // marks.
        round++;
        Bin test = activeBins;
        while (test != null) {
            // Starts at the ticket that rotation would serve next and goes around the ring until
            // it meets a ticket already marked.
            Ticket start = test.lastEntry.next;
            while (start.mark != round) {
                start.mark = round;
                if (start.source.available()) {
                    return true;
                }
                start = start.next;
            }
            test = test.nextBin;
        }
        return false;
    }
}
