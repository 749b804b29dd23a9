/*
 * Frames and deframes octet streams HDLC-style, with 0x7e flags, 0x7d escaping and a 16- or 32-bit
 * FCS. decodeInput filters incoming octets through rxAccm and unescaping into rxBuffer, checks the
 * FCS at each flag, and passes good frames to the ByteSink. encodeFrame writes one whole frame
 * into a caller's array, with or without the 0xff 0x03 address and control octets, escaping by
 * txAccmMap and appending the FCS. The LinkOptions setters change compression, ACCMs and buffer
 * sizes.
 */
package hdlc;

import app.util2.Crc;
import output.ByteSink;
import util.hexdump.HexDump;

public class HdlcCodec implements LinkOptions {
	private boolean rxCompression = false;
	private boolean txCompression = false;
	/**
	 * Bit n set makes decodeInput ignore received octet n, for n below 0x20.
	 */
	private int rxAccm = 0xffffffff;
	/**
	 * One escape bit per octet value, in word octet>>>5 at bit octet&0x1f; the defaults escape
	 * every control octet plus 0x7d and 0x7e (word 3, bits 29 and 30).
	 */
	private int[] txAccmMap = new int[] {0xffffffff, 0, 0, 0x60000000, 0, 0, 0, 0};
	private boolean rxFcs32 = false;
	private boolean txFcs32 = false;
	private byte[] rxBuffer = new byte[1500 + 8];
	/**
	 * A value of -1 means octets are discarded until the next flag.
	 */
	private int rxLength = -1;
	private byte[] txBuffer = new byte[3018];
	private final OutputBuffer txOutput = new OutputBuffer(txBuffer);
	private int fcsAccumulator = 0;
	private int badFrameCount = 0;
	private boolean escapeNext = false;
	private final ByteSink frameHandler;
	
	public HdlcCodec(ByteSink interpreter) {
		this.frameHandler = interpreter;
	}
	
	@Override
	public void setRxCompression(boolean rxcomp) {
		this.rxCompression = rxcomp;
	}

	@Override
	public void setTxCompression(boolean txcomp) {
		this.txCompression = txcomp;
	}

	@Override
	public void setRxAccm(int rxAccm) {
		this.rxAccm = rxAccm;
	}

	@Override
	public void setTxAccm(int txAccm) {
		txAccmMap[0] = txAccm;
	}

	@Override
	public void setMru(int mru) {
		System.out.println("Setting MRU to " + mru);
		// For example, mru 1500 gives 1508, the default size; the buffer only grows, and octets
		// already collected are kept.
		int newLen = 2 + mru + 4 + 2;
		if(newLen > rxBuffer.length) {
			if(rxLength > 0) {
				byte[] newBuffer = new byte[newLen];
				System.arraycopy(rxBuffer, 0, newBuffer, 0, rxLength);
				rxBuffer = newBuffer;
			} else
				rxBuffer = new byte[newLen];
		}
	}

	@Override
	public void setMtu(int mtu) {
		System.out.println("Setting MTU to " + mtu);
		// Room for every octet escaped; setMtu(1508) gives the default 3018.
		txBuffer = new byte[2 * (mtu + 1)];
		txOutput.data = txBuffer;
	}
	
	@Override
	public void reset() {
	}
	
	public void decodeInput(byte[] srcOctets, int pos, int len) {
		if(len == 0)
			return;
		byte octet;
		for(final int lim = pos + len; pos < lim; ++pos) {
			if((octet = srcOctets[pos]) == 0x7e) {
				// Strips the FCS octets from the count. The frame is checked only if it is
				// non-empty, not ended by an escape, and either compressed or starting with 0xff
				// 0x03 (-0x01 as a byte).
				rxLength -= rxFcs32 ? 4 : 2;
				if(rxLength > 0 && (rxCompression ||
				  (rxLength > 2 && rxBuffer[0] == -0x01 && rxBuffer[1] == 0x03)) &&
				  !escapeNext)
				{
					// delimiter detected
					if(fcsAccumulator == (rxFcs32 ? 0xdebb20e3 : 0xf0b8)) {
						// The CRC over payload and FCS has reached the good-frame residue; a 0xff
						// 0x03 prefix, when present, is not passed on.
						if(rxBuffer[0] == -0x01 && rxBuffer[1] == 0x03)
							frameHandler.write(rxBuffer, 2, rxLength - 2);
						else
							frameHandler.write(rxBuffer, 0, rxLength);
					} else {
						System.out.println("FCS Error (" + fcsAccumulator + "):");
						HexDump.dump(srcOctets);
						badFrameCount++;
					}
				}
				// Every flag starts a new frame, even after a discard.
				rxLength = 0;
				fcsAccumulator = rxFcs32 ? 0xffffffff : 0xffff; // start at "all bits set"
				escapeNext = false;
			} else if((octet & 0xe0) != 0 || (rxAccm >> octet & 1) == 0) {
				// Octets from 0x20 up, and control octets whose rxAccm bit is clear, reach here;
				// an escaped octet is XORed with 0x20, so 0x7d 0x5e gives 0x7e.
				if(escapeNext) {
					if(rxLength >= 0) {
						appendOctet((byte)(octet ^ 0x20));
					}
					escapeNext = false;
				} else if(octet == 0x7d) {
					escapeNext = true;
				} else if(rxLength >= 0) {
					appendOctet(octet);
				}
			}
		}
	}
	
	private void appendOctet(byte octet) {
		if(rxLength >= rxBuffer.length) {
			// overlong frame: discard it until the next delimiter
			rxLength = -1;
			badFrameCount++;
			return;
		}
		rxBuffer[rxLength++] = octet;
		fcsAccumulator = rxFcs32 ? Crc.updateCrc32(fcsAccumulator, octet) : 
								   Crc.updateCrc16(fcsAccumulator, octet);
	}
	
	public int encodeFrame(byte[] srcOctets, int srcPos, int srcLen, byte[] destOctets, int destPos) {
		if(srcOctets == null || srcLen == 0)
			return 0;
		// write the framing sequence
		boolean ppp = (srcLen > 2 && srcOctets[srcPos] == -0x40 && srcOctets[srcPos + 1] == 0x21
				&& srcOctets[srcPos + 2] >= 0x01 && srcOctets[srcPos + 2] <= 0x07);
		// An LCP packet (0xc0 0x21, code 1 to 7) is always sent with address and control, FCS16
		// and full control escaping; txAccmMap[0] is restored before returning.
		boolean useHeaderCompression = txCompression && !ppp;
		int oldTxAccm = txAccmMap[0];
		if(ppp) // LCP configuration packets escape every control character
			txAccmMap[0] = 0xffffffff;
		// The seed differs depending on whether address and control are written, and the result is
		// complemented.
		int localFcs = (txFcs32 && !ppp) ? ~ Crc.updateCrc32(useHeaderCompression ? 0xffffffff : 0xB40B41C8, 
				                                             srcOctets, srcPos, srcLen) :
		                                    (Crc.updateCrc16(useHeaderCompression ? 0xffff : 0x3de3,
		                                    		         srcOctets, srcPos, srcLen) ^ 0xffff);
		int octet, destPos0 = destPos + 1;
		destOctets[destPos] = 0x7e;
		if(!useHeaderCompression) {
			// The header octets are escaped when their txAccmMap bits are set (word 7 bit 31 for
			// 0xff, word 0 bit 3 for 0x03).
			if((txAccmMap[7] & 0x80000000) > 0) {
				destOctets[destPos0++] = 0x7d;
				destOctets[destPos0++] = (byte)(0xff ^ 0x20);
			} else
				destOctets[destPos0++] = (byte)0xff;
			if((txAccmMap[0] & 8) > 0) {
				destOctets[destPos0++] = 0x7d;
				destOctets[destPos0++] = (byte)(0x03 ^ 0x20);
			} else
				destOctets[destPos0++] = 3;
		}
		int destLen = srcLen;
		// Each octet is sign-extended, so 0xff arrives as -1, yet >>>5 &7 still gives word 7 and
		// &0x1f gives bit 31.
		while(destLen-- > 0) {
			// on-the-fly escaping
			if((txAccmMap[(octet = srcOctets[srcPos++]) >>> 5 & 7] >>> (octet & 0x1f) & 1) > 0) {
				destOctets[destPos0++] = 0x7d;
				destOctets[destPos0++] = (byte)(octet ^ 0x20);
			} else
				destOctets[destPos0++] = (byte)octet;
		}
		// FCS octets go out low-order first: four with FCS32, otherwise two.
		if(txFcs32 && !ppp) {
			if((txAccmMap[(octet = (localFcs & 0xff)) >>> 5 & 7] >>> (octet & 0x1f) & 1) > 0) {
				destOctets[destPos0++] = 0x7d;
				destOctets[destPos0++] = (byte)(octet ^ 0x20);
			} else
				destOctets[destPos0++] = (byte)octet;
			localFcs >>>= 8;
			if((txAccmMap[(octet = (localFcs & 0xff)) >>> 5 & 7] >>> (octet & 0x1f) & 1) > 0) {
				destOctets[destPos0++] = 0x7d;
				destOctets[destPos0++] = (byte)(octet ^ 0x20);
			} else
				destOctets[destPos0++] = (byte)octet;
			localFcs >>>= 8;
		}
		if((txAccmMap[(octet = (localFcs & 0xff)) >>> 5 & 7] >>> (octet & 0x1f) & 1) > 0) {
			destOctets[destPos0++] = 0x7d;
			destOctets[destPos0++] = (byte)(octet ^ 0x20);
		} else
			destOctets[destPos0++] = (byte)octet;
		localFcs >>>= 8;
		if((txAccmMap[(octet = (localFcs & 0xff)) >>> 5 & 7] >>> (octet & 0x1f) & 1) > 0) {
			destOctets[destPos0++] = 0x7d;
			destOctets[destPos0++] = (byte)(octet ^ 0x20);
		} else
			destOctets[destPos0++] = (byte)octet;
		destOctets[destPos0++] = 0x7e;
		txAccmMap[0] = oldTxAccm;
		// Returns the index after the closing flag, which is a length only when destPos is 0;
		// srcLen 100 with header and FCS16 can need up to 210 octets from destPos.
		return destPos0;
	}
}
