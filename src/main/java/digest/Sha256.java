/*
 * Runs the SHA-256 compression function over 32-bit words, holding the state in a Block8 and one
 * message block in a Block16. initialState copies the starting words into a new Block8, compress
 * mixes one block into that state in place, and hash chains the two for a single block. No padding
 * or length encoding happens here, so callers must pass blocks that are already prepared.
 * Rotations and shifts are built from unsigned shifts plus a mask table.
 */
package digest;

/*
 * SHA256 implementation in java.
 * 
 * The round constants are the first thirty-two bits of the fractional parts of
 * the cube roots of the first sixty-four prime numbers.
 */

public class Sha256 {
    private static final int[] initialHash = new int[] { 0x6a09e667,
            0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c,
            0x1f83d9ab, 0x5be0cd19, };

    /**
     * shiftMasks[n] has the low n bits set, for n from 0 to 31.
     */
    private static final int[] shiftMasks = new int[] { 
        0, 1, 3, 7, 
        15, 31, 63, 127, 
        255, 511, 1023, 2047, 
        4095, 8191, 16383, 32767, 
        65535, 131071, 262143, 524287, 
        1048575, 2097151, 4194303, 8388607, 
        16777215, 33554431, 67108863, 134217727, 
        268435455, 536870911, 1073741823, Integer.MAX_VALUE
    };

    private static final byte[] bitMasks = new byte[] { 
        0, 64, 32, 16, 
        8, 4, 2, 1 
    };

    
    /**
     * Rotates right by shift mod 32: the upper part comes from an unsigned shift, and the low
     * shift bits move to the top. A shift of 0 returns early, because shiftMasks[32 - 0] would run
     * past the 32-entry table. Example: rotating 1 right by 1 gives 0x80000000.
     */
    private static int rotateRight(int value, int shift) {
        shift &= 31;
        if (shift == 0) return value;
        return ((value >>> shift) & shiftMasks[32 - shift]) | ((shiftMasks[shift] & value) << (32 - shift));
    }

    /**
     * Logical right shift by shift mod 32, filling the top with zeros. It uses the same early
     * return for 0.
     */
    private static int shiftRight(int value, int shift) {
        shift &= 31;
        if (shift == 0) return value;
        return (value >>> shift) & shiftMasks[32 - shift];
    }

    private static int identity(int value) {
        return (value & 0xFFFFFFFF);
    }


    
    private static final int[] roundConstants = new int[] { 
        0x428a2f98,0x71374491,0xb5c0fbcf,0xe9b5dba5, 
        0x3956c25b,0x59f111f1,0x923f82a4,0xab1c5ed5, 
        0xd807aa98,0x12835b01,0x243185be,0x550c7dc3,
        0x72be5d74,0x80deb1fe,0x9bdc06a7,0xc19bf174, 
        0xe49b69c1,0xefbe4786,0x0fc19dc6,0x240ca1cc,
        0x2de92c6f,0x4a7484aa,0x5cb0a9dc,0x76f988da, 
        0x983e5152,0xa831c66d,0xb00327c8,0xbf597fc7,
        0xc6e00bf3,0xd5a79147,0x06ca6351,0x14292967, 
        0x27b70a85,0x2e1b2138,0x4d2c6dfc,0x53380d13,
        0x650a7354,0x766a0abb,0x81c2c92e,0x92722c85, 
        0xa2bfe8a1,0xa81a664b,0xc24b8b70,0xc76c51a3,
        0xd192e819,0xd6990624,0xf40e3585,0x106aa070, 
        0x19a4c116,0x1e376c08,0x2748774c,0x34b0bcb5,
        0x391c0cb3,0x4ed8aa4a,0x5b9cca4f,0x682e6ff3, 
        0x748f82ee,0x78a5636f,0x84c87814,0x8cc70208,
        0x90befffa,0xa4506ceb,0xbef9a3f7,0xc67178f2,
    };



    public static Block8 initialState() {        
        return new Block8(initialHash[0], initialHash[1], initialHash[2], initialHash[3], initialHash[4], initialHash[5], initialHash[6], initialHash[7]);
    }

    /**
     * Updates current in place and also overwrites block.words with later schedule words. A caller
     * that needs the block afterwards must copy it first.
     */
    public static void compress(Block8 current, Block16 block) {



        int A = current.words[0];
        int B = current.words[1];
        int C = current.words[2];
        int D = current.words[3];
        int E = current.words[4];
        int F = current.words[5];
        int G = current.words[6];
        int H = current.words[7];

        int t1, t2;

        for (int i = 0; i < 64; i++) {
            int W;
            if (i < 16) {
                W = block.words[i];
            } else {

                // message schedule kept in a rolling 16-word window
                int t = block.words[(i - 15) & 15];
                int t7 = block.words[(i - 7) & 15];
                int t16 = block.words[i & 15];
                int t2w = block.words[(i - 2) & 15];

                // When read as t16, slot i & 15 still holds word i - 16; it is only overwritten
                // below. At i = 16 the reads hit slots 1, 9, 0 and 14, and the result replaces
                // slot 0.
                W = t16 + t7
                        + ((rotateRight(t, 7) ^ rotateRight(t, 18)) ^ shiftRight(t, 3));

                W += ((rotateRight(t2w, 17) ^ rotateRight(t2w, 19)) ^ shiftRight(t2w, 10));

                W = identity(W);

                block.words[i & 15] = W;

            }

            int K = roundConstants[i];

            // t1 combines H, E's three rotations, the choose of E, F and G, the round constant and
            // the schedule word. t2 combines A's rotations with the majority of A, B and C.
            t1 = H + (rotateRight(E, 6) ^ rotateRight(E, 11) ^ rotateRight(E, 25))
                    + ((E & F) ^ (~E & G));
            t1 = identity(K + W + t1);

            t2 = (rotateRight(A, 2) ^ rotateRight(A, 13) ^ rotateRight(A, 22))
                    + ((A & B) ^ (A & C) ^ (B & C));
            t2 = identity(t2);

            // The state words move down one place each round, and only E and A take new values.
            H = G;
            G = F;
            F = E;
            E = identity(t1 + D);
            D = C;
            C = B;
            B = A;
            A = identity(t1 + t2);

        }

        // Adds the working values back into the caller's state, so the result depends on both the
        // old state and the block.
        current.words[0] = identity(A + current.words[0]);
        current.words[1] = identity(B + current.words[1]);
        current.words[2] = identity(C + current.words[2]);
        current.words[3] = identity(D + current.words[3]);
        current.words[4] = identity(E + current.words[4]);
        current.words[5] = identity(F + current.words[5]);
        current.words[6] = identity(G + current.words[6]);
        current.words[7] = identity(H + current.words[7]);

    }


    /**
     * Returns a new state after one compression from the initial words. The given block is
     * overwritten, as in compress.
     */
    public static Block8 hash(Block16 block) {
        Block8 curr = initialState();
        compress(curr, block);
        return curr;
    }

}
