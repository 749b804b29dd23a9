package util;

/** A pair of values. */
public class AuthResult<A, B> {

    private final A first;
    private final B second;

    public AuthResult(A first, B second) {
        // Holds both references as given; nulls are allowed.
        this.first = first;
        this.second = second;
    }

    public A first() {
        return first;
    }

    public B second() {
        return second;
    }
}
