package util;

public class Equality {

    /** Null-safe equality: two nulls are equal. */
    public static boolean equal(Object a, Object b) {
        // For a non-null a the result follows a.equals, so it can differ from b.equals(a).
        return a == null ? b == null : a.equals(b);
    }
}
