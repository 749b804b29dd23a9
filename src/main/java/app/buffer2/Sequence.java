package app.buffer2;

/** This class acts as a holder for a range of sequences. */
class Sequence {

    public static int created = 0;

    public int low;

    public int high;

    public Sequence next;

    /** Default constructor for a sequence. */
    public Sequence() {
        ++created;
    }

}
