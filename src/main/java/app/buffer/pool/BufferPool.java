/*
 * Recycles byte arrays by exact length. release pushes an array onto a stack kept for its length,
 * and acquire pops one of the requested length, or allocates a new one when that stack is missing
 * or empty.
 */
package app.buffer.pool;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class BufferPool {
    private static final Map pools = new HashMap();

    public static byte[] acquire(final int len, final boolean clear) {
        Stack pool;
        byte[] result;

        pool = (Stack)pools.get(len);

        if (pool == null) {
            result = new byte[len];
        } else if (pool.empty()) {
            result = new byte[len];
        } else {
            result = (byte[])pool.pop();

            // Only reused arrays need zeroing, because arrays from new byte[len] already hold
            // zeros.
            if (clear)
                Arrays.fill(result, (byte)0);
        }

        return result;
    }

    public static void release(final byte[] arr) {
        Stack pool;

        pool = (Stack)pools.get(arr.length);
        if (pool == null) {
            pool = new Stack();
            pools.put(arr.length, pool);
        }

        pool.push(arr);
    }
}
