/*
 * Tracks busy time per bucket in 1/1024 units, where 1023 means fully busy. Each start and stop
 * updates the current bucket and marks skipped buckets as idle or busy. Each change then publishes
 * one volatile word, which getUsage reads without touching the buckets. The word holds the bucket
 * index from bit 28, the offset in 1/1024 of a bucket in bits 18-27, the bucket sum in bits 1-17
 * and a running flag in bit 0.
 */
package ratelimit;

import java.util.Arrays;

/**
 * Measures the share of time spent between {@link #start()} and {@link #stop()}
 * over a window split into 128 buckets.
 */
public class UsageMeter
{
    
    private boolean running;
    private volatile long state;
    
    
    private final long startNanos;
    private final long bucketNanos;
    private final short[] buckets = new short[128];
    private long currentBucket = 0;
    private long bucketOffset = 0;
    private long accumulated = 0;
    
    /**
     * @param windowMillis usage tracking window in milliseconds 
     */
    public UsageMeter(int windowMillis) {
        // windowMillis × 15625 / 2 equals windowMillis × 10^6 / 128, so a 1000 ms window gives 7
        // 812 500 ns per bucket.
        long windowNanos = (windowMillis * 15625) >>> 1;
        this.bucketNanos = windowNanos;
        this.startNanos = System.nanoTime();
    }
    
    public void stop() {
        if (!running) return;
        running = false;
        
        long deltaNanos = System.nanoTime() - startNanos;
        long bucketIndex = deltaNanos / bucketNanos;
        long currentOffset = deltaNanos % bucketNanos;
        
        if (bucketIndex == currentBucket) {
            // Busy time runs from the offset saved by start up to now.
            accumulated += (currentOffset - bucketOffset);
        } else if (bucketIndex - currentBucket < 127) {
            // The old bucket is busy to its end, the buckets in between are full, and the new
            // bucket is busy from its start.
            long tailRemainder = (bucketNanos - 1 - bucketOffset);
            accumulated += tailRemainder;
            buckets[(int) (currentBucket & 127)] = (short) ((accumulated << 10) / bucketNanos);
            long idleCnt = bucketIndex - currentBucket - 1;
            for (long i = 0; i < idleCnt; i++) {
                buckets[(int) ((currentBucket + 1 + i) & 127)] = 1023;
            }
            accumulated = currentOffset;
        } else {
            Arrays.fill(buckets, (short) 1023);
            accumulated = currentOffset;
        }
        
        currentBucket = bucketIndex;
        bucketOffset = currentOffset;
        buckets[(int) (currentBucket & 127)] = (short) ((accumulated << 10) / bucketNanos);
        
        // publish bucket index, offset and bucket sum as one packed word
        
        int sum = 0;
        for (short bucket : buckets) sum += bucket;
        // 128 buckets of at most 1023 sum to at most 130944, which fits the 17-bit field.
        sum = 0x1FFFF & sum;
        
        long snapshot = currentBucket << 28 | ((bucketOffset << 10) / bucketNanos & 1023) << 18 | sum << 1;
        
        state = snapshot;
    }
    
    public void start() {
        if (running) return;
        running = true;
        
        long deltaNanos = System.nanoTime() - startNanos;
        long bucketIndex = deltaNanos / bucketNanos;
        long currentOffset = deltaNanos % bucketNanos;
        
        // On a new bucket, the old one keeps only what it had accumulated, because the time since
        // the last stop was idle. Skipped buckets become 0.
        if (bucketIndex != currentBucket) {
            if (bucketIndex - currentBucket < 127) {
                buckets[(int) (currentBucket & 127)] = (short) ((accumulated << 10) / bucketNanos);
                long idleCnt = bucketIndex - currentBucket - 1;
                for (long i = 0; i < idleCnt; i++) {
                    buckets[(int) ((currentBucket + 1 + i) & 127)] = 0;
                }
                accumulated = 0;
            } else {
                Arrays.fill(buckets, (short) 0);
                accumulated = 0;
            }
        }
        
        currentBucket = bucketIndex;
        bucketOffset = currentOffset;
        
        buckets[(int) (currentBucket & 127)] = (short) ((accumulated << 10) / bucketNanos);
        
        // publish bucket index, offset and bucket sum as one packed word, low bit marks running
        
        int sum = 0;
        for (short bucket : buckets) sum += bucket;
        sum = 0x1FFFF & sum;
        
        long snapshot = currentBucket << 28 | ((bucketOffset << 10) / bucketNanos & 1023) << 18 | (sum << 1) | 1L;
        
        state = snapshot;
    }
    
    public float getUsage() {
        long slot = (System.nanoTime() - startNanos) / bucketNanos & 0xFFFFFFFFFL;
        long state = this.state;
        
        long frame = state >>> 28;
        
        float usage;
        if (slot == frame) {
            // Within the published bucket, the denominator is 130048 (127 × 1024) plus the elapsed
            // fraction of the current bucket.
            usage = 100F * (int) (state >> 1 & 0x1FFFF) / (130048F + (int) (state >> 18 & 1023));
            
        } else {
            long delta = (slot - frame) & 0xFFFFFFFFFL;
            if (delta > 127) {
                // After more than 127 buckets only the last state counts: 100 if running, 0 if
                // stopped.
                usage = 100F * (int) (state & 1);
            } else {
                long m0 = delta * 131072L * (state & 1);
                long m1 = (int) ((state >> 1 & 0x1FFFF) + (1023L - (state >> 18 & 1023)) * (state & 1));
                long m2 = m0 + m1 * (128 - delta);
                // Weights the old sum by the remaining 128 - delta buckets and adds delta full
                // buckets if running; 167770.88 is 128 × 131071 / 100. For example, running with
                // delta 32 and m1 65536 gives (4194304 + 6291456) / 167770.88 ≈ 62.5.
                usage = m2 / 167770.88F;
            }
        }
        
        return usage;
    }
    
}
