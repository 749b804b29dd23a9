package sorting;

/** Marks the value comparators of {@code values}. */
public interface Ordering {
}
