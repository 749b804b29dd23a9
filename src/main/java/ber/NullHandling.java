package ber;

/**
 * Describe what a codec is supposed to do when it encounters a null element in
 * an array or collection while encoding it.
 */
public enum NullHandling {
    /**
     * Drop the null element.
     * As a consequence the encoded arrays, collections
     * will differ from the input.
     *
     * This is the default value.
     */
    DROP,
    /**
     * Encode null elements as ASN.1 null values.
     */
    AS_NULL,
    /**
     * Throw an exception when encountering a null element.
     */
    ERROR

}
