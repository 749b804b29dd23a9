/*
 * Rebuilds a SessionState from the "<store>.cfg" file. The decoders are passed to
 * NullableSequenceReader in the order SessionStateWriter writes: seed, client id, event count,
 * hour stamp, hour count, oldest event. The same decoders are kept in fields so that readState can
 * collect their results into the package-private SessionState constructor.
 */
package analytics;

import app.codec.io.NullableSequenceReader;
import codec2.IntegerDecoder;
import varint.LongDecoder;

import java.io.File;

public class SessionStateReader extends NullableSequenceReader {
	
	private final File file;
	private final LongDecoder clientIdSerializer;
	private final IntegerDecoder seedSerializer;
	private final IntegerDecoder eventCountSerializer;
	private final IntegerDecoder hourSerializer;
	private final IntegerDecoder dayCountSerializer;
	/**
	 * A different LongDecoder from the client id's one, matching the writer's LongSerializer as
	 * opposed to its LongEncoder.
	 */
	private final codec2.LongDecoder oldestEventSerializer;
	
	public SessionStateReader(File file) {
		// The seed decoder comes before the client id decoder here, in the same order as the file.
		this(file, new IntegerDecoder(), new LongDecoder(), new IntegerDecoder(), new IntegerDecoder(), new IntegerDecoder(), new codec2.LongDecoder());
	}
	
	private SessionStateReader(File file, IntegerDecoder seedSerializer, LongDecoder clientIdSerializer, IntegerDecoder eventCountSerializer, IntegerDecoder hours, IntegerDecoder dayCount,
							   codec2.LongDecoder oldestEvent) {
		super(seedSerializer, clientIdSerializer, eventCountSerializer, hours, dayCount, oldestEvent);
		this.file = file;
		this.clientIdSerializer = clientIdSerializer;
		this.seedSerializer = seedSerializer;
		this.eventCountSerializer = eventCountSerializer;
		this.hourSerializer = hours;
		this.dayCountSerializer = dayCount;
		this.oldestEventSerializer = oldestEvent;
	}


	/**
	 * Supplies the object the base reader returns once the decoders have run.
	 */
	@Override protected SessionState buildResult() {return this.readState();}

	protected SessionState readState() {
		return new SessionState(
				this.file,
				this.clientIdSerializer.result(),
				this.seedSerializer.getInteger(),
				this.eventCountSerializer.getInteger(),
				this.hourSerializer.getInteger(),
				this.dayCountSerializer.getInteger(),
				this.oldestEventSerializer.getLong()
		);
	}
	
}
