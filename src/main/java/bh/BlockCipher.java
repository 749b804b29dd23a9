package bh;

/** Marks the two directions of a block cipher engine. */
public interface BlockCipher {
}
