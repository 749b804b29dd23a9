package digest;

/** A message digest: feed it with update, then take the hash. */
public interface Digest {

    void update(byte[] content);

    /**
     * Feeds byteCount bytes starting at index start.
     */
    void update(byte[] content, int start, int byteCount);

    /** Returns the hash of all that was fed. */
    byte[] digest();

    /** Returns the hash of the content alone. */
    byte[] digest(byte[] content);

    /**
     * Clears the state fed so far, so the next hash starts fresh.
     */
    void reset();
}
