package app.tunnel2;

import app.text.TextUtils;

/** PAP (RFC 1334): the peer is in when its password is the session's profile. */
class PapHandler extends PacketHandler {
	private final CipherSession session;
	private final String profile;

	PapHandler(PppLink context, CipherSession session, String profile) {
		super(context, 0xC023);
		this.session = session;
		this.profile = profile;
	}

	/** An Authenticate-Request: Ack when the password matches, else Nak. */
	@Override
	protected ProcessResult parseMessage(byte[] data) {
		// Layout: Peer-ID length, Peer-ID, Passwd-Length, Password. {1,'u',2,'p','w'} gives user
		// "u" and password "pw".
		int idLength = data.length > 0 ? data[0] & 0xFF : -1;
		if (idLength < 0 || 1 + idLength >= data.length || 2 + idLength + (data[1 + idLength] & 0xFF) > data.length)
			return ProcessResult.silentDrop();
		String user = TextUtils.fromUtf8Bytes(data, 1, idLength);
		String password = TextUtils.fromUtf8Bytes(data, 2 + idLength, data[1 + idLength] & 0xFF);
		if (!profile.equals(password))
			return ProcessResult.reply(new byte[] { 0 });
		// Runs before the Ack is queued.
		session.onAuthenticated(user);
		return ProcessResult.error();
	}

	@Override
	protected void onData(byte chan, boolean critical, byte[] data) {
	}

	@Override
	protected void onAck(byte seq) {
	}

	@Override
	protected void onNack(byte seq) {
	}

	@Override
	protected void onResync() {
	}

	@Override
	protected void onCloseRequest() {
		session.close();
	}
}
