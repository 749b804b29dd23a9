/*
 * Meters the byte rate over a sliding window. It keeps a ring of cumulative byte totals, one per
 * time slot of rateWindowMillis / sampleCount. Each record fills skipped slots with the old total
 * and stores the new one. It then publishes the gap between the current total and the oldest slot,
 * packed with a coarse timestamp into one volatile long. isActive compares the last record time
 * with windowMillis, and the overridable onUpdate hook runs after each record.
 */
package app.rate;

import cyvidor.CyviDor;

public class SlidingRateMeter {

	private volatile long rateBits;

	private final long windowNanos;
	private final int rateWindow;

	private final int rateSlot;
	private final long blockNanos;
	private final float scaleFactor;
	private final int sizeMask;

	private final int[] samples;
	private int lastSlot;

	private volatile long totalBytes;
	private volatile long lastTime;

	public SlidingRateMeter(int windowMillis, int rateWindowMillis, int sampleCount) {

		if (windowMillis < 1 || rateWindowMillis < 1 || sampleCount < 4 || !CyviDor.isPowerOfTwo(sampleCount)) {
			throw new IllegalArgumentException();
		}

		this.windowNanos = (long)windowMillis * 1000000L;
		// Units of 2^20 nanoseconds, matching the packed timestamp: 1000 ms gives 953.
		this.rateWindow = (int)((long)rateWindowMillis * 1000000L >> 20);

		this.rateSlot = (int)((long)rateWindowMillis * 1000000L / sampleCount >> 20);
		// Example: 1000 ms with 8 samples gives 125,000,000 ns per slot.
		this.blockNanos = (long)rateWindowMillis * 1000000L / sampleCount;
		// Turns a byte count over sampleCount - 1 slots into bytes per second; 1000 ms with 8
		// samples gives 8 / 7.
		this.scaleFactor = (1000f * sampleCount / (float)rateWindowMillis) / (sampleCount - 1);
		this.sizeMask = sampleCount - 1;
		this.samples = new int[sampleCount];

		// initialize totally inactive
		this.lastSlot = (int)(System.nanoTime() / this.blockNanos);
		this.totalBytes = 0;
		// Backdated past the window so isActive stays false until the first record.
		this.lastTime = System.nanoTime() - this.windowNanos - 1;

	}

	public final void record(int amount) {

		if (amount > 0) {

			long now = this.lastTime = System.nanoTime();
			int slot = (int)(now / this.blockNanos);

			// Skipped slots get the old total so they add nothing; at most sizeMask are filled.
			// Example: lastSlot 10, slot 14 fills 11 to 13.
			if (lastSlot < slot - 1) {

				int lastEmptySlot = Math.min(slot - lastSlot - 1, sizeMask);
				int firstEmptySlot = slot - lastEmptySlot;
				int emptyValue = (int)this.totalBytes;

				for (int ix = firstEmptySlot; ix < slot; ix++) {
					samples[ix & sizeMask] = emptyValue;
				}

			}

			this.totalBytes += amount;
			this.samples[slot & sizeMask] = (int)totalBytes;
			lastSlot = slot;

			int currentValue = (int)totalBytes;
			// The next ring slot is the oldest, so the difference spans sampleCount - 1 slots; int
			// wraparound keeps it correct while it stays below 2^31.
			int baseValue = samples[(slot + 1) & sizeMask];
			int diffValue = currentValue - baseValue;
			int bpsValue = diffValue;

			// upper 32 bits .. bytes counted over the last (sampleCount - 1) slots
			// lower 32 bits .. time of this update in units of 2^20 nanoseconds

			this.rateBits =
				((((long)(now >>> 20)) & 0xFFFFFFFFL) <<  0) |
				((((long)(bpsValue|0)) & 0xFFFFFFFFL) << 32)
			;

			this.onUpdate();

		} else if (amount < 0) {
			throw new IllegalArgumentException();
		}

	}

	public final boolean isActive() {
		return (System.nanoTime() - this.lastTime) <= this.windowNanos;
	}

	public final long getTotal() {
		return this.totalBytes;
	}

	protected void onUpdate() {
	}

}
