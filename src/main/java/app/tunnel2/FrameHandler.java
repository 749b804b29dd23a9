/*
 * Reads a message as a run of records: a type byte, a length byte that counts the two header
 * bytes, then the payload, and asks splitPayload about each record. If any split is empty, those
 * records are sent back unchanged as a silent reply. Otherwise the split parts become reply
 * records. Only when nothing at all is produced does a second pass give each record to handleFrame
 * and report an error.
 */
package app.tunnel2;

import app.buffer.ByteArrayBuffer;
import app.util.Constants;

abstract class FrameHandler extends PacketHandler {
	/**
	 * A subclass can return this from splitPayload to have the record echoed back unchanged.
	 */
	protected static final byte[][] EMPTY_ARRAYS = new byte[0][0];
	
	public FrameHandler(PppLink context, int chan) {
		super(context, chan);
	}

	@Override
	protected final ProcessResult parseMessage(byte[] data) {
		byte[][] split;
		int type, offset = 0, length;
		ByteArrayBuffer replyBuffer = new ByteArrayBuffer();
		ByteArrayBuffer packetBuffer = new ByteArrayBuffer();
		
		// Needs two header bytes left, so a single trailing byte is ignored; {1,4,a,b,2,2} gives
		// type 1 with payload {a,b}, then type 2 with an empty payload.
		while(offset < data.length-1) {
			type = data[offset++];
			// The length byte is signed, so a value of 0x80 or more turns negative and drops the
			// whole message.
			length = data[offset++] - 2;
			if(length < 0 || offset + length > data.length) {
				//Bad length
				return ProcessResult.silentDrop();
			}
			byte[] temp = new byte[length];
			System.arraycopy(data, offset, temp, 0, length);
			
			split = splitPayload((byte)type, temp);
			
			if(split != null) {
				if(split.length == 0) {
					packetBuffer.write(data, offset - 2, length + 2);
				} else {
					for(byte[] s : split) {
						if(s == null) s = Constants.EMPTY_BYTES;
						replyBuffer.writeByte((byte)type);
						// Each part is written as a new record with the same type and its own
						// length; a null part becomes an empty record.
						replyBuffer.write(2 + s.length);
						replyBuffer.write(s);
					}
				}
			}
			
			offset += length;
		}
		
		if(!packetBuffer.isEmpty()) {
			return ProcessResult.silentReply(packetBuffer.bytes());
		}
		
		if(replyBuffer.isEmpty()) {
			offset = 0;
			// No bounds check is needed here, because the first pass already validated every
			// record.
			while(offset < data.length-1) {
				type = data[offset++];
				length = data[offset++] - 2;
				byte[] temp = new byte[length];
				System.arraycopy(data, offset, temp, 0, length);
				
				handleFrame((byte)type, temp);
				
				offset += length;
			}
			
			return ProcessResult.error();
		}
		
		return ProcessResult.reply(replyBuffer.bytes());
	}
	
	/**
	 * Returning null ignores the record, an empty array echoes it, and any other array turns each
	 * element into a reply record.
	 */
	protected abstract byte[][] splitPayload(byte type, byte[] payload);
	
	protected abstract void handleFrame(byte type, byte[] payload);
}
