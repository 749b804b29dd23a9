/*
 * A content provider that keeps analytics events in per-store files and hands them out in batches
 * for upload. onCreate loads or creates a SessionState from "<store>.cfg" and a PageStore from
 * "<store>.upd", and caches both in static maps so providers with the same store name share one
 * instance. Writers call query on "sessionID" for an event id, then bulkInsert on "updates/#" to
 * store encoded events and possibly schedule an upload alarm. The static sync method then queries
 * "updates" for one encoded bundle plus a marker, posts it, and hands the marker back through
 * update so the provider can apply what the server accepted.
 */
package analytics;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import app.net.HttpFetcher;
import app.stream.api.ByteSinkWriter;
import app.system.RowCursor;
import app.util.Constants;
import androidutil.AndroidUtils;
import bitset.Uint52;
import codec.base64.Base64OutputStream;
import fileio.FileCodec;
import http2.PostRequest;
import http2.Response;
import net.renvatec.Block;
import net.renvatec.BlockBundle;
import net.renvatec.Payload;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for an analytics content provider.
 * 
 * This is a base class and cannot be used as is; subclasses pass the authority,
 * the store name and the alarm receiver class to the constructor.
 */
public abstract class AnalyticsProvider extends ContentProvider {
	
	private final static String[] SESSION_PROJECTION = {"sessionID"};
	private final static String[] UPDATES_PROJECTION = {"client", "packet", "marker"};
	private final static Object SESSION_LOCK = new Object();
	/**
	 * Maps a store name to its shared SessionState; it is read and filled only while holding
	 * SESSION_LOCK.
	 */
	private final static Map SESSION_STATES = new HashMap();
	private final static Object UPDATE_LOCK = new Object();
	private final static Map UPDATE_STATES = new HashMap();
	
	/**
	 * Sent in the request bundle only while no client id is known.
	 */
	private final byte version;
	private final String storeName;
	private final Class receiverClass;
	/**
	 * The constructor assigns codes 1, 2 and 3; any other URI matches -1.
	 */
	private final UriMatcher uriMatcher = new UriMatcher(-1);
	
	/**
	 * Stays null when both loading and creating failed; each entry point checks this and answers
	 * null, 0 or -1 instead of throwing.
	 */
	private SessionState sessionState;
	private PageStore updateState;
	
	protected AnalyticsProvider(byte version, String authority, String storeName, Class receiverClass) {
		this.uriMatcher.addURI(authority, "sessionID", 1);
		this.uriMatcher.addURI(authority, "updates", 2);
		this.uriMatcher.addURI(authority, "updates/#", 3);
		this.version = version;
		this.storeName = storeName;
		this.receiverClass = receiverClass;
	}
	
	@Override
	public boolean onCreate() {
		if (this.sessionState == null) {
			// The cache lookup happens inside the lock, so two providers opening the same store at
			// once still end up with one object.
			synchronized (SESSION_LOCK) {
				this.sessionState = (SessionState) SESSION_STATES.get(this.storeName);
				if (this.sessionState == null) {
					try {
						final File file = new File(this.getContext().getFilesDir(), this.storeName + ".cfg");
						// Any read failure falls through to a fresh state, which drops the stored
						// client id and counters.
						this.sessionState = (SessionState) FileCodec.readFile(file, new SessionStateReader(file));
					} catch (Throwable ignored) {
						// ignored
					}
					if (this.sessionState == null) {
						try {
							this.sessionState = new SessionState(new File(this.getContext().getFilesDir(), this.storeName + ".cfg"));
						} catch (Throwable ignored) {
							// ignored
						}
					}
					if (this.sessionState == null) {
						// The provider still reports a successful start; the other methods then
						// see the null state and refuse work.
						return true;
					}
					SESSION_STATES.put(this.storeName, this.sessionState);
				}
			}
		}
		if (this.updateState == null) {
			synchronized (UPDATE_LOCK) {
				this.updateState = (PageStore) UPDATE_STATES.get(this.storeName);
				if (this.updateState == null) {
					try {
						final File file = new File(this.getContext().getFilesDir(), this.storeName + ".upd");
						this.updateState = (PageStore) FileCodec.readFile(file, new PageStoreFactory(file));
					} catch (Throwable ignored) {
						// ignored
					}
					if (this.updateState == null) {
						try {
							this.updateState = new PageStore(new File(this.getContext().getFilesDir(), this.storeName + ".upd"));
						} catch (Throwable ignored) {
							// ignored
						}
					}
					if (this.updateState == null) {
						return true;
					}
					UPDATE_STATES.put(this.storeName, this.updateState);
				}
			}
		}
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final RowCursor cursor;
		switch (this.uriMatcher.match(uri)) {
			
			case 1 : // The session-id query
				cursor = new RowCursor(SESSION_PROJECTION);
				// The row holds -1 when there is no state or when nextEventId could not save.
				cursor.addRow(this.sessionState == null ? -1 : this.sessionState.nextEventId());
				break;
				
			case 2 : // The update-lump query
				if (this.sessionState == null || this.updateState == null) {
					return null;
				}
				// Resets the pending oldest-event mark at the moment of the snapshot, so only
				// events recorded after it count when update later commits the mark.
				this.sessionState.clearPending();
				final BlockBundle requestBundle;
				// A client with an id identifies by that id alone; otherwise the bundle carries
				// the seed, the version and the device description.
				final boolean isKnown = this.sessionState.hasClientId();
				if (isKnown) {
					requestBundle = new BlockBundle(this.sessionState.getClientId());
				} else {
					requestBundle = new BlockBundle(this.sessionState.getSessionSeed(), this.version, AndroidUtils.getDeviceDescription());
				}
				// Fills the bundle with unsent changes and returns the marker that update must
				// receive back to apply them.
				final byte[] marker = this.updateState.serializeChanges(requestBundle);
				cursor = new RowCursor(UPDATES_PROJECTION);
				if (requestBundle.isEmpty()) {
					// An empty bundle yields client -1 and empty blobs, which sync reads as
					// nothing to send.
					cursor.addRow(-1, Constants.EMPTY_BYTES, Constants.EMPTY_BYTES);
				} else {
					// The first column tells sync whether the server already knows the client (1)
					// or must answer with a new id (0).
					cursor.addRow(isKnown ? 1 : 0, requestBundle.encode(), marker);
				}
				break;
				
			default :
				throw new IllegalArgumentException();
		}
		return cursor;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return this.bulkInsert(uri, new ContentValues[] {values}) == 0 ? null : uri;
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		if (this.updateState == null || this.sessionState == null || values == null || values.length == 0 || this.uriMatcher.match(uri) != 3) {
			return 0;
		}
		final int pageNumber;
		try {
			// The last segment is the page number, as produced by updateUri.
			pageNumber = Integer.parseInt(uri.getLastPathSegment());
		} catch (Throwable ignored) {
			return 0; // illegal uri
		}
		final byte[][] values2 = new byte[values.length][];
		boolean hasMajor = false;
		// Every value must have exactly two entries and an event of at least 6 bytes; one bad
		// value rejects the whole batch before anything is stored.
		for (int i = values2.length - 1; i >= 0; i -= 1) {
			final ContentValues v = values[i];
			if (v == null || v.size() != 2) {
				return 0; // illegal value
			}
			final byte[] message = v.getAsByteArray("event");
			if (message == null || message.length < 6) {
				return 0; // illegal value
			}
			values2[i] = message;
			hasMajor |= Boolean.TRUE.equals(v.getAsBoolean("trigger"));
		}
		// Recorded before putPage, so the oldest-event mark moves even if storing the page then
		// fails.
		this.sessionState.recordEvent(System.currentTimeMillis());
		if (!this.updateState.putPage(pageNumber, values2)) {
			return 0;
		}
		if (hasMajor) {
			// The fewer hours counted, the sooner the next upload
			final int totalHours = this.sessionState.getHourCount();
			// With hourCount 1 or 2 the alarm fires after 1 s, from 3 to 9 after 10 s, and from 10
			// on after 15 minutes, repeating every 30 minutes in the beNice mode.
			if (totalHours < 3) {
				UpdateAlarmReceiver.scheduleRepeating(this.receiverClass, this.getContext(), 1000, 1000, false, this.sessionState.getOldestEvent());
			} else if (totalHours < 10) {
				UpdateAlarmReceiver.scheduleRepeating(this.receiverClass, this.getContext(), 10000, 10000, false, this.sessionState.getOldestEvent());
			} else {
				UpdateAlarmReceiver.scheduleRepeating(this.receiverClass, this.getContext(), 900000, 1800000, true, this.sessionState.getOldestEvent());
			}
		}
		return 1;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Only the "updates" URI is accepted, with one value (marker) or two (marker and
		// clientID).
		if (this.updateState == null || this.uriMatcher.match(uri) != 2 || values == null || values.size() < 1 || values.size() > 2) {
			return 0;
		}
		final byte[] marker = values.getAsByteArray("marker");
		if (marker == null) {
			System.err.println("AnalyticsContentProvider.update(...) called with illegal values: " + values);
			return 0; // illegal update values
		}
		final boolean head;
		try {
			// A failing apply returns 0 before the session state is touched.
			head = this.updateState.applyUpdate(marker);
		} catch (Throwable ignored) {
			return 0;
		}
		final Long clientId = values.getAsLong("clientID");
		// A new client id also commits the pending oldest-event mark inside setClientId; otherwise
		// commitPending does it.
		if (clientId != null) {
			this.sessionState.setClientId(new Uint52(clientId));
		} else {
			this.sessionState.commitPending();
		}
		// sync maps 2 to SUCCESS_AND_DONE and 1 to SUCCESS.
		return head ? 2 : 1;
	}
	
	@Override
	public String getType(Uri uri) {
		final String result;
		switch (this.uriMatcher.match(uri)) {
			case 1 :
				result = "vnd.android.cursor.item/jma.analytics.sessionid";
				break;
			case 2 :
				result = "vnd.android.cursor.item/jma.analytics.updates";
				break;
			case 3 :
				result = "vnd.android.cursor.item/jma.analytics.sessionupdates";
				break;
			default :
				throw new IllegalArgumentException();
		}
		return result;
	}
	
	static Uri sessionUri(String authority) {
		return Uri.parse("content://" + authority + "/sessionID");
	}
	
	static Uri updatesUri(String authority) {
		return Uri.parse("content://" + authority + "/updates");
	}
	
	public static Uri updateUri(String authority, Uint52 clientId) {
		// Only the low 21 bits go into the path, so the page number is at most 2097151 and parses
		// as an int in bulkInsert.
		return Uri.parse("content://" + authority + "/updates/" + (clientId.longValue() & 0x001fffffL));
	}
	
	static ContentValues buildUpdateValues(int eventId, boolean flagHighLevel, Payload payload) {
		// Exactly two entries, as bulkInsert requires; the event id is cut to the same 21 bits
		// that nextEventId hands out.
		final ContentValues b = new ContentValues(2);
		b.put("event", Block.encodeMessage(eventId & 0x001fffff, payload));
		b.put("trigger", flagHighLevel);
		return b;
	}
	
	/**
	 * Returns LOCAL_ERROR for a malformed cursor, NETWORK_ERROR for a failed post or unusable
	 * answer, and otherwise the result of confirming through update.
	 */
	public static SyncResult sync(ContentResolver resolver, Uri uri, String serviceUrl) {
		final Cursor cursor = resolver.query(uri, null, null, null, null);
		// Expects the single three-column row that query builds for the "updates" URI.
		if (cursor == null || cursor.getCount() != 1 || cursor.getColumnCount() != 3) {
			if (cursor != null) {
				cursor.close();
			}
			return SyncResult.LOCAL_ERROR;
		}
		if (!cursor.moveToFirst()) {
			cursor.close();
			return SyncResult.LOCAL_ERROR;
		}
		final Boolean sendClient;
		final byte[] events;
		final byte[] marker;
		try {
			final Integer client = cursor.getInt(0);
			// Any positive client column means the server already knows this client.
			sendClient = client == null ? null : client > 0;
			events = cursor.getBlob(1);
			marker = cursor.getBlob(2);
		} catch (Throwable ignored) {
			cursor.close();
			return SyncResult.LOCAL_ERROR;
		}
		cursor.close();
		// This also covers the empty-bundle row, whose -1 client and empty blob end the upload
		// cycle.
		if (sendClient == null || events == null || marker == null || events.length == 0) {
			return SyncResult.SUCCESS_AND_DONE; // nothing to send
		}
		final PostRequest httpRequest = new PostRequest(serviceUrl);
		final ByteSinkWriter stream = httpRequest.bodyStream();
		// The body is the ASCII byte '1' followed by the events in Base64.
		stream.writeByte((byte) '1');
		final Base64OutputStream stream64 = new Base64OutputStream(stream);
		try {
			stream64.write(events);
			stream64.close();
		} catch (IOException e) {
		}
		final Response response;
		try {
			response = HttpFetcher.INSTANCE.send(httpRequest);
		} catch (Throwable ignored) {
			return SyncResult.NETWORK_ERROR;
		}
		if (response == null || response.getStatusCode() != 200) { // null: HttpFetcher failed
			return SyncResult.NETWORK_ERROR;
		}

		// A known client needs only the marker confirmed; the response body is not read.
		if (sendClient) { // Send events only
			final ContentValues values = new ContentValues(1);
			values.put("marker", marker);
			return resolver.update(uri, values, null, null) == 2 ? SyncResult.SUCCESS_AND_DONE : SyncResult.SUCCESS;
		}
		
		// answer must hold the data needed to switch to the client id:
		final String rs = response.getBodyText();
		if (rs == null || rs.length() == 0) {
			return SyncResult.NETWORK_ERROR;
		}
		// A new client must receive exactly two whitespace-separated tokens.
		final String[] res = rs.split("\\s");
		if (res == null || res.length != 2) {
			return SyncResult.NETWORK_ERROR;
		}
		final Uint52 clientId;
		try {
			// Both tokens are base-36 numbers and must sum to the fixed constant; the first
			// becomes the client id. For example, "z" parses as 35.
			final long v1 = Long.parseLong(res[0], 36);
			final long v2 = Long.parseLong(res[1], 36);
			if (v1 < 0L || v2 < 0L || v2 + v1 != 562949953421311L) {
				return SyncResult.NETWORK_ERROR;
			}
			clientId = new Uint52(v1);
		} catch (Throwable ignored) {
			return SyncResult.NETWORK_ERROR;
		}
		
		final ContentValues values = new ContentValues(2);
		values.put("marker", marker);
		values.put("clientID", clientId.longValue());
		return resolver.update(uri, values, null, null) == 2 ? SyncResult.SUCCESS_AND_DONE : SyncResult.SUCCESS;
	}
	
}
