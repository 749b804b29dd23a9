package net.fentarel;

/**
 * A bin is a list of entries along with their weight
 */
class Bin {

    /** Nb of tickets in this bin */
    public int count;

    /** The last ticket scheduled in this bin */
    public Ticket lastEntry;

    /** Tickets fair effective share (priority based) */
    public int share;

    /** Current taken credit counter for the tickets in this bin */
    public int credit;

    /** The bin's source weight */
    public int weight;

    /** Next bin in the enclosing Scheduler */
    public Bin nextBin;
}
