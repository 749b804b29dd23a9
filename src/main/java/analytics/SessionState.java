/*
 * Persistent per-store state: a client id that stays null until the server assigns one, a random
 * seed that identifies the client until then, an event counter, the last hour stamp with a count
 * of distinct hours seen, and the oldest event time not yet confirmed as uploaded. Changes go to
 * the file through save using SERIALIZER, and SessionStateReader rebuilds the object through the
 * package-private constructor. pendingOldestEvent is never saved: the provider clears it when it
 * snapshots an upload, recordEvent lowers it, and commitPending or setClientId copies it over
 * after the server confirms.
 */
package analytics;

import bitset.Uint52;
import codec.wire.Serializer;
import codec2.IntegerSerializer;
import fileio.FileCodec;

import java.io.File;
import java.util.Random;

class SessionState {
	
	public static final Serializer SERIALIZER = new SessionStateWriter(IntegerSerializer.INSTANCE);
	
	private final File file;
	Uint52 clientId;
	int sessionSeed;
	int eventCount;
	int hourStamp;
	int hourCount;
	Long oldestEvent;
	private Long pendingOldestEvent;
	
	public SessionState(File storeFile) {
		this.file = storeFile;
		this.clientId = null;
		// The seed lies in 0 to 0x0fffffff.
		this.sessionSeed = new Random().nextInt(0x10000000);
		this.eventCount = 0;
		// Hours since the epoch, truncated.
		this.hourStamp = (int) (System.currentTimeMillis() / 1000L / 3600L);
		this.hourCount = 1;
		this.oldestEvent = null;
		this.pendingOldestEvent = null;
	}
	
	SessionState(File storeFile, Uint52 clientId, int sessionSeed, int eventCount, int hourStamp, int hourCount, Long oldestEvent) {
		this.file = storeFile;
		this.clientId = clientId;
		this.sessionSeed = sessionSeed;
		this.eventCount = eventCount;
		this.hourStamp = hourStamp;
		this.hourCount = hourCount;
		this.oldestEvent = oldestEvent;
		this.pendingOldestEvent = null;
	}
	
	/**
	 * Returns the next event id and saves the state.
	 * @return the event id, or -1 if the state could not be saved
	 */
	public synchronized int nextEventId() {
		// Ids wrap every 2097152 events: a counter of 2097152 gives id 0 again.
		final int eventId = this.eventCount & 0x001fffff;
		final int thisHour = (int) (System.currentTimeMillis() / 1000L / 3600L);
		// Counts hour changes seen when ids are handed out, not hours elapsed: going from hour 10
		// to hour 15 adds only 1.
		if (thisHour != this.hourStamp) {
			this.hourStamp = thisHour;
			this.hourCount += 1;
		}
		this.eventCount += 1;
		final boolean ok = this.save();
		// A failed save still leaves the counter advanced in memory, so that id is not handed out
		// again.
		return !ok ? -1 : eventId;
	}

	public boolean hasClientId() {
		return this.clientId != null;
	}
	
	public Uint52 getClientId() {
		return this.clientId;
	}
	
	public synchronized void setClientId(Uint52 id) {
		this.clientId = id;
		this.oldestEvent = this.pendingOldestEvent;
		this.save();
	}

	public int getSessionSeed() {
		return this.sessionSeed;
	}
	
	public int getHourCount() {
		return this.hourCount;
	}
	
	public Long getOldestEvent() {
		return this.oldestEvent;
	}
	
	public synchronized void recordEvent(long time) {
		// Keeps the earliest time since the last clearPending; a later time returns at once.
		if (this.pendingOldestEvent == null || this.pendingOldestEvent >= time) {
			this.pendingOldestEvent = time;
		} else {
			return;
		}
		if (this.oldestEvent == null || time < this.oldestEvent) {
			this.oldestEvent = time;
			this.save();
		}
	}
	
	public void clearPending() {
		this.pendingOldestEvent = null;
	}

	public void commitPending() {
		// After a confirmed upload, the oldest-event mark becomes the earliest event recorded
		// since the snapshot, or null when none was.
		if (this.oldestEvent != this.pendingOldestEvent) {
			this.oldestEvent = this.pendingOldestEvent;
			this.save();
		}
	}
	
	/**
	 * Any failure while writing the file gives false.
	 */
	private boolean save() {
		boolean ok;
		try {
			FileCodec.writeFile(this.file, this, SERIALIZER);
			ok = true;
		} catch (Throwable ignored) {
			ok = false;
		}
		return ok;
	}
	
}
