package net.fentarel;

/**
 * A wrapper around registered sources for easy removal
 */
class Ticket implements Releasable {

    /**
     * Back-reference for chains
     */
    private final FairScheduler owner;
    /**
     * Tickets are stuffed inside bins (each bin correspond to a weight).<br>
     * They are individually traversable by next (handy for rotating tickets
     * in a bin for fair reading)
     */
    public Ticket prev, next;

    /**
     * The source weight
     */
    public int rate;

    /**
     * The enclosing bin
     */
    public Bin bin;

    /**
     * Mark for source ready checking
     */
    public int mark;

    /**
     * The source
     */
    public ByteSource source;

    /**
     * Create a new ticket along with the source
     *
     * @param owner the pool keeping track of active sources
     */
    public Ticket(FairScheduler owner) {
        // The owner gives access to activeBins and the free lists during release.
        this.owner = owner;
    }

    /**
     * Releasable
     */
    @Override
    public void release() {
        // ~ validate
        if (bin == null)
            return;

        // ~ unlink
        unlink();

        // ~ add to the freeEntries
        next = owner.freeEntries;
        // next is free to reuse once unlinked; enqueue() takes tickets back from this list.
        owner.freeEntries = this;

        // ~ clear out refs
        bin = null;
        // A null bin makes a later release() return at once, so releasing twice is harmless.
        source = null;
    }

    /**
     * Manipulate the enclosing bin and neighbours connections to make this
     * entry go away
     */
    private void unlink() {
        // ~ single entry bin
        if (prev == this) {
            // The bin becomes empty, so it is removed from the active chain; this walk needs the
            // bin to be in that chain.
            Bin test = owner.activeBins;
            Bin testPrev = null;
            while (test != bin) {
                testPrev = test;
                test = test.nextBin;
            }
            if (testPrev == null) {
                owner.activeBins = bin.nextBin;
            } else {
                testPrev.nextBin = bin.nextBin;
            }

            // ~ recycle bin
            this.bin.nextBin = owner.freeBins;
            // The bin's other fields are left as they are; insertEntry() sets them again when it
            // reuses the bin.
            owner.freeBins = bin;

        } else { // ~ several stuff in same bin
            // ~ remove from enl
            this.prev.next = this.next;
            this.next.prev = this.prev;

            // ~ update bin
            bin.count--;
            // Same formula as insertEntry(); rate equals the bin weight, and count is at least 1
            // here.
            bin.share = 1073741824 / (rate * bin.count);

            // ~ move top entry if necessary
            if (bin.lastEntry == this) {
                // Stepping back to prev keeps rotation on the same next ticket.
                bin.lastEntry = this.prev;
            }
        }
    }
}
