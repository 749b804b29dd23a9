package app.tunnel2;

import addr.Prober;
import app.auth.AuthResolver;
import app.config.Config;
import app.link.Link;
import gallatro.PacketScheduler;
import net.pelvito.Dispatcher;
import portforward.ForwardFactory;
import sstp.SstpSession;
import timing2.Clock;

/**
 * A PPP session carried by SSTP (the stream inside the TLS connection of port 8822):
 * the HTTP request and the SSTP control packets are answered by {@link SstpSession},
 * the PPP frames in its data packets go through {@link CipherSession}.
 */
public abstract class CipherStreamSession extends CipherSession {
	private final SstpSession sstp;

	protected CipherStreamSession(String serverName, Dispatcher dispatcher, String profile, int peerAddress, int localAddress,
			Integer dns, Integer dns2, Clock clock, Prober prober, ForwardFactory filter, PacketScheduler scheduler, Link link,
			int rate, String address, Config config, AuthResolver authResolver) {
		super(dispatcher, profile, peerAddress, localAddress, dns, dns2, clock, prober, filter, scheduler, link, rate, address,
				config, authResolver);
		// SSTP answers through this session, and LCP's negotiated MRU, ACCM and compression are
		// set on the SSTP framing. This must follow super(), which sets up pppLink.
		this.sstp = new SstpSession(this, serverName);
		pppLink.options = sstp;
	}

	@Override
	protected void decode(byte[] data, int off, int len) {
		sstp.parseInput(data, off, len);
	}

	@Override
	protected int encode(byte[] frame, int length, byte[] wire) {
		// The frame needs FRAME_OFFSET bytes of room before the data. The header goes in front of
		// it, and the returned start says where the header begins. With a 4-byte header, start is
		// FRAME_OFFSET - 4 and length grows by 4.
		int start = sstp.prependHeader(frame, FRAME_OFFSET, length);
		length += FRAME_OFFSET - start;
		System.arraycopy(frame, start, wire, 0, length);
		return length;
	}

	@Override
	protected boolean hasFramingOutput() {
		return sstp.hasPendingOutput();
	}

	@Override
	protected int framingOutput(byte[] wire) {
		// SSTP control packets queued by SstpSession, written from the start of wire.
		return sstp.drainOutput(wire, 0);
	}
}
