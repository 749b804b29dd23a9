/*
 * Keeps a running event total in a ring of slots, where each slot holds the total at the end of
 * that slot. The events in the window are the current total minus the oldest slot's value. Each
 * record packs that count and a coarse timestamp into one volatile word, which getRate reads back.
 */
package ratelimit;

import app.math.CyviDor;

/**
 * Counts recorded events over a sliding window divided into a power-of-two
 * number of slots, with timestamps kept at roughly 1 ms resolution.
 */
public class SlidingWindowLimiter
{
    
    private final long windowNanos;
    
    private final int capacity;
    private final int smoothCount;
    private final long intervalNanos;
    private final float spacing;
    
    private final int mask;
    private final int[] slots;
    private int cursor;
    
    private volatile long total;
    private volatile long lastTime;
    
    private volatile long snapshot;
    
    public SlidingWindowLimiter(int windowMillis, int rateWindowMillis, int slotCount) {
        if (windowMillis < 1 || rateWindowMillis < 1 || slotCount < 4 || !CyviDor.isPowerOfTwo(slotCount)) throw new IllegalArgumentException();
        this.windowNanos = windowMillis * 1_000_000L;
        // capacity and smoothCount count 2^20-nanosecond ticks. A 1000 ms rate window with 16
        // slots gives capacity 953, smoothCount 59 and 62.5 ms slots.
        this.capacity = (int) ((rateWindowMillis * 1_000_000L) >> 20);
        this.smoothCount = (int) ((rateWindowMillis * 1_000_000L / slotCount) >> 20);
        this.intervalNanos = rateWindowMillis * 1_000_000L / slotCount;
        // Converts a count spanning slotCount - 1 slots into events per second; 1000 ms with 16
        // slots gives 16/15.
        this.spacing = (1000F * slotCount / rateWindowMillis) / (slotCount - 1);
        this.mask = slotCount - 1;
        this.slots = new int[slotCount];
        this.cursor = (int) (System.nanoTime() / intervalNanos);
        this.total = 0;
        // Starting lastTime before the window keeps isActive false until the first record.
        this.lastTime = System.nanoTime() - windowNanos - 1;
    }
    
    public final void record(int howMany) {
        if (howMany <= 0) {
            if (howMany < 0) throw new IllegalArgumentException();
            return;
        }
        
        lastTime = System.nanoTime();
        
        int slot = (int) (lastTime / intervalNanos);
        
        // Skipped slots get the unchanged total, with at most mask of them filled. For example,
        // cursor 10 and slot 14 fill slots 11 to 13.
        if (cursor < slot - 1) {
            int loBound = slot - Math.min(slot - cursor - 1, mask);
            int snapshot = (int) total;
            
            for (int i = loBound; i < slot; i++) {
                slots[mask & i] = snapshot;
            }
        }
        
        total += howMany;
        
        slots[mask & slot] = (int) total;
        
        cursor = slot;
        
        int currentTotal = (int) total;
        int windowStartTotal = slots[(slot + 1) & mask];
        
        // Masking to 32 unsigned bits keeps the difference correct after the int total wraps.
        long count = (currentTotal - windowStartTotal) & 0xffFFffFFL;
        long stamp = (lastTime >>> 20) & 0xffFFffFFL; // 1 MS
        
        snapshot = (count << 32) | stamp;
        
        onSlide();
    }
    
    protected void onSlide() {
    }
    
    public final boolean isActive() {
        return System.nanoTime() - lastTime <= windowNanos;
    }
    
    public final float getRate() {
        long snapshot = this.snapshot;
        int lastMarker = (int) snapshot;
        int timeMarker = (int) (System.nanoTime() >> 20);
        
        // With no record for about one rate window the rate is 0. Between one slot interval and
        // that point it fades linearly; at half the capacity it is about half.
        if (timeMarker - lastMarker >= capacity) {
            return 0;
        }
        
        int countSoFar = (int) (snapshot >>> 32);
        
        float rate;
        if (timeMarker - lastMarker <= smoothCount) {
            rate = countSoFar * spacing;
        } else {
            rate = countSoFar * spacing * (capacity - (timeMarker - lastMarker)) / capacity;
        }
        
        return rate;
    }
    
    
    public final long getTotal() {
        return total;
    }
    
}
