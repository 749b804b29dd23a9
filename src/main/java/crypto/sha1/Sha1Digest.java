/*
 * Computes SHA-1 over the 64-byte blocks that BlockDigest feeds in. compress updates five 32-bit
 * state words per block. finish pads the tail, appends the message length in bits, and returns the
 * state as 20 big-endian bytes. A negative length argument to compress marks an ordinary data
 * block, so processBlock passes -1 and only the final padded block passes the real length.
 */
package crypto.sha1;

import crypto.base.BlockDigest;

public class Sha1Digest extends BlockDigest {

    /**
     * All-zero block used when the length does not fit beside the tail; it is only ever read, and
     * only its first 56 bytes.
     */
    private static final byte[] PADDING = new byte[64];

    private int state0;
    private int state1;
    private int state2;
    private int state3;
    private int state4;

    /**
     * Message schedule reused across blocks to avoid allocation; because it is shared mutable
     * state, one instance cannot hash on two threads at once.
     */
    private final int[] words = new int[80];

    public Sha1Digest() {
        super(64);
    }

    @Override
    protected void resetState() {
        // Starting state; reset restores it so the same instance can hash a new message.
        state0 = 0x67452301;
        state1 = 0xefcdab89;
        state2 = 0x98badcfe;
        state3 = 0x10325476;
        state4 = 0xc3d2e1f0;
    }

    @Override
    protected void processBlock(byte[] buffer, int offset) {
        compress(buffer, offset, -1L);
    }

    @Override
    protected byte[] finish(byte[] buffer, int bufferOffset, long byteCount) {
        // bufferOffset is below 64 here, so writing the marker never overruns. The buffer is
        // BlockDigest's own and gets overwritten.
        int i = bufferOffset;

        buffer[i++] = (byte) 0x80;

        // The length needs bytes 56 to 63. Example: with 55 tail bytes the marker lands at 55 and
        // everything fits in one block. With 56 tail bytes i becomes 57, so this block is
        // zero-filled and a second, all-zero block carries the length.
        if (i <= 56) {
            for (; i < 56; i++) {
                buffer[i] = 0;
            }

            compress(buffer, 0, byteCount);
        } else {
            for (; i < 64; i++) {
                buffer[i] = 0;
            }

            compress(buffer, 0, -1);
            compress(PADDING, 0, byteCount);
        }

        // Big-endian output, with state0 first.
        return new byte[] {
            (byte) (state0 >>> 24),
            (byte) (state0 >>> 16),
            (byte) (state0 >>> 8),
            (byte) (state0),
            (byte) (state1 >>> 24),
            (byte) (state1 >>> 16),
            (byte) (state1 >>> 8),
            (byte) (state1),
            (byte) (state2 >>> 24),
            (byte) (state2 >>> 16),
            (byte) (state2 >>> 8),
            (byte) (state2),
            (byte) (state3 >>> 24),
            (byte) (state3 >>> 16),
            (byte) (state3 >>> 8),
            (byte) (state3),
            (byte) (state4 >>> 24),
            (byte) (state4 >>> 16),
            (byte) (state4 >>> 8),
            (byte) (state4),
        };
    }

    /**
     * Processes one 64-byte block. A negative byte count means a plain data block;
     * otherwise the last two words carry the message length in bits.
     */
    private void compress(byte[] buffer, int offset, long byteCount) {
        int i = offset;

        // Words 0 to 13 are always read from the block, four bytes per word with the first byte
        // most significant.
        words[0] =
                ((buffer[i++] & 0xFF) << 24 |
                ((buffer[i++] & 0xFF) << 16) |
                ((buffer[i++] & 0xFF) << 8) |
                 (buffer[i++] & 0xFF));
        words[1] =
                ((buffer[i++] & 0xFF) << 24 |
                ((buffer[i++] & 0xFF) << 16) |
                ((buffer[i++] & 0xFF) << 8) |
                 (buffer[i++] & 0xFF));
        words[2] =
                ((buffer[i++] & 0xFF) << 24 |
                ((buffer[i++] & 0xFF) << 16) |
                ((buffer[i++] & 0xFF) << 8) |
                 (buffer[i++] & 0xFF));
        words[3] =
                ((buffer[i++] & 0xFF) << 24 |
                ((buffer[i++] & 0xFF) << 16) |
                ((buffer[i++] & 0xFF) << 8) |
                 (buffer[i++] & 0xFF));
        words[4] =
                ((buffer[i++] & 0xFF) << 24 |
                ((buffer[i++] & 0xFF) << 16) |
                ((buffer[i++] & 0xFF) << 8) |
                 (buffer[i++] & 0xFF));
        words[5] =
                ((buffer[i++] & 0xFF) << 24 |
                ((buffer[i++] & 0xFF) << 16) |
                ((buffer[i++] & 0xFF) << 8) |
                 (buffer[i++] & 0xFF));
        words[6] =
                ((buffer[i++] & 0xFF) << 24 |
                ((buffer[i++] & 0xFF) << 16) |
                ((buffer[i++] & 0xFF) << 8) |
                 (buffer[i++] & 0xFF));
        words[7] =
                ((buffer[i++] & 0xFF) << 24 |
                ((buffer[i++] & 0xFF) << 16) |
                ((buffer[i++] & 0xFF) << 8) |
                 (buffer[i++] & 0xFF));
        words[8] =
                ((buffer[i++] & 0xFF) << 24 |
                ((buffer[i++] & 0xFF) << 16) |
                ((buffer[i++] & 0xFF) << 8) |
                 (buffer[i++] & 0xFF));
        words[9] =
                ((buffer[i++] & 0xFF) << 24 |
                ((buffer[i++] & 0xFF) << 16) |
                ((buffer[i++] & 0xFF) << 8) |
                 (buffer[i++] & 0xFF));
        words[10] =
                ((buffer[i++] & 0xFF) << 24 |
                ((buffer[i++] & 0xFF) << 16) |
                ((buffer[i++] & 0xFF) << 8) |
                 (buffer[i++] & 0xFF));
        words[11] =
                ((buffer[i++] & 0xFF) << 24 |
                ((buffer[i++] & 0xFF) << 16) |
                ((buffer[i++] & 0xFF) << 8) |
                 (buffer[i++] & 0xFF));
        words[12] =
                ((buffer[i++] & 0xFF) << 24 |
                ((buffer[i++] & 0xFF) << 16) |
                ((buffer[i++] & 0xFF) << 8) |
                 (buffer[i++] & 0xFF));
        words[13] =
                ((buffer[i++] & 0xFF) << 24 |
                ((buffer[i++] & 0xFF) << 16) |
                ((buffer[i++] & 0xFF) << 8) |
                 (buffer[i++] & 0xFF));

        // For the final block, words 14 and 15 hold the bit length as one 64-bit value: byteCount
        // >>> 29 is the high half of byteCount * 8, and byteCount << 3 cut to int is the low half.
        // Example: 3 bytes gives 0 and 24. A zero-length message still takes this branch, since 0
        // is not negative.
        if (byteCount < 0) {
            words[14] =
                    ((buffer[i++] & 0xFF) << 24 |
                    ((buffer[i++] & 0xFF) << 16) |
                    ((buffer[i++] & 0xFF) << 8) |
                    (buffer[i++] & 0xFF));
            words[15] =
                    ((buffer[i++] & 0xFF) << 24 |
                    ((buffer[i++] & 0xFF) << 16) |
                    ((buffer[i++] & 0xFF) << 8) |
                    (buffer[i++] & 0xFF));
        } else {
            words[14] = (int) (byteCount >>> 29);
            words[15] = (int) (byteCount << 3);
        }

        // Expands the 16 words to 80, each the XOR of four earlier words rotated left by one bit.
        for (i = 16; i < 80; i++) {
            words[i] = Integer.rotateLeft(
                words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16],
                1
            );
        }

        int a = state0;
        int b = state1;
        int c = state2;
        int d = state3;
        int e = state4;
        int f;
        int k;

        // 80 rounds in four groups of 20, each group with its own boolean function and constant;
        // the function for rounds 40 to 59 is the bitwise majority of b, c and d.
        for (i = 0; i < 80; i++) {
            if (i < 20) {
                f = (b & c) | (~b & d);
                k = 0x5a827999;
            } else if (i < 40) {
                f = b ^ c ^ d;
                k = 0x6ed9eba1;
            } else if (i < 60) {
                f = (b & c) | (b & d) | (c & d);
                k = 0x8f1bbcdc;
            } else {
                f = b ^ c ^ d;
                k = 0xca62c1d6;
            }

            // int addition wraps modulo 2^32, which the round arithmetic depends on.
            int temp = Integer.rotateLeft(a, 5) + f + e + k + words[i];
            e = d;
            d = c;
            c = Integer.rotateLeft(b, 30);
            b = a;
            a = temp;
        }

        // Adds the block's result into the running state, again modulo 2^32, so each block builds
        // on the previous ones.
        state0 += a;
        state1 += b;
        state2 += c;
        state3 += d;
        state4 += e;
    }
}
