/*
 * Result of parsing a message: an optional payload and a silent flag, with one factory for each
 * combination. The fields are final, and the two payload factories reject null.
 */
package app.tunnel2;

public class ProcessResult {
	final byte[] payload;
	final boolean silent;
	
	private ProcessResult(boolean silent) {
		this.silent = silent;
		payload = null;
	}
	
	private ProcessResult(boolean silent, byte[] payload) {
		if(payload == null) throw new IllegalArgumentException();
		this.silent = silent;
		this.payload = payload;
	}
	
	public static ProcessResult error() {
		return new ProcessResult(false);
	}
	
	public static ProcessResult silentDrop() {
		return new ProcessResult(true);
	}
	
	public static ProcessResult reply(byte[] payload) {
		return new ProcessResult(false, payload);
	}
	
	public static ProcessResult silentReply(byte[] payload) {
		return new ProcessResult(true, payload);
	}
}
