package app.tunnel2;

import hdlc.LinkOptions;

/**
 * A PPP link's state that its control protocols share: the framing they set the
 * negotiated options on, and whether the link is up (then the frames' protocol
 * field may be compressed).
 */
public class PppLink {
	/**
	 * Replaced after construction by CipherStreamSession; volatile so other threads see the
	 * replacement.
	 */
	public volatile LinkOptions options;
	public volatile boolean linkUp;

	public PppLink(LinkOptions options) {
		this.options = options;
	}
}
