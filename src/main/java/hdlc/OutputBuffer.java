/*
 * Holds a replaceable byte array; HdlcCodec repoints it at each new txBuffer.
 */
package hdlc;

public final class OutputBuffer {
	public byte[] data;
	OutputBuffer(byte[] data){
		this.data = data;
	}
}
