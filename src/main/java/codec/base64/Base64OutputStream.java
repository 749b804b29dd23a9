/*
 * Encodes a byte stream to Base64 as it arrives, always using the standard alphabet. Incoming
 * bytes collect in bitBuffer; each time three have gathered, four symbols are written to the sink
 * through the reused outBuffer. flush and close encode the 1 or 2 leftover bytes, adding padding
 * when the alphabet is padded. The sink must be set before three bytes are written, because the
 * no-argument constructor leaves out null.
 */
package codec.base64;

import app.io.StreamEncoder;
import app.stream.api.ByteSink;
import app.stream.base.ByteOutputBase;
import java.io.IOException;

public class Base64OutputStream extends ByteOutputBase
{
	public static final StreamEncoder defaultCodec = new Base64Codec( );

	/* Initialization Methods */

	private int bitBuffer = 0, bitCount = 0;

	/**
	 * Reused for every group, so its contents change after each write to the sink returns.
	 */
	private byte[] outBuffer = new byte[ 4 ];

	private final Base64Alphabet alphabet = Base64Alphabet.standard;

	private ByteSink out = null;

	public Base64OutputStream( ) { }

	public Base64OutputStream( ByteSink out )
	{
		this.out = out;
	}

	@Override
	public void writeByte( byte v )
	{
		// bitCount counts buffered bytes, not bits, and stays between 0 and 2 between calls. After
		// three bytes the buffer holds exactly 24 bits, which is why the first index needs no
		// mask.
		bitBuffer <<= 8;
		bitBuffer |= v & 0xff;
		bitCount++;

		if ( bitCount == 3 )
		{
			outBuffer[ 0 ] = alphabet.encodeTable[ bitBuffer >>> 18 ];
			outBuffer[ 1 ] = alphabet.encodeTable[ ( bitBuffer >>> 12 ) & 0x3f ];
			outBuffer[ 2 ] = alphabet.encodeTable[ ( bitBuffer >>> 6 ) & 0x3f ];
			outBuffer[ 3 ] = alphabet.encodeTable[ bitBuffer & 0x3f ];

			out.write( outBuffer );

			bitCount = 0;
			bitBuffer = 0;
		}
	}

	@Override
	public void write( int v )
	{
		// Same logic as writeByte; only the low 8 bits of v are used.
		bitBuffer <<= 8;
		bitBuffer |= v & 0xff;
		bitCount++;

		if ( bitCount == 3 )
		{
			outBuffer[ 0 ] = alphabet.encodeTable[ bitBuffer >>> 18 ];
			outBuffer[ 1 ] = alphabet.encodeTable[ ( bitBuffer >>> 12 ) & 0x3f ];
			outBuffer[ 2 ] = alphabet.encodeTable[ ( bitBuffer >>> 6 ) & 0x3f ];
			outBuffer[ 3 ] = alphabet.encodeTable[ bitBuffer & 0x3f ];

			out.write( outBuffer );

			bitCount = 0;
			bitBuffer = 0;
		}
	}

	@Override
	public void close( ) throws IOException
	{
		// Encodes the leftover bytes and then closes the sink, without resetting the buffer. With
		// one byte left, >>> 2 takes its top 6 bits and << 4 masked keeps its low 2 bits; with
		// none left, nothing is written.
		if ( alphabet.padded )
		{
			switch ( bitCount )
			{
			case 1:
				outBuffer[ 0 ] = alphabet.encodeTable[ bitBuffer >>> 2 ];
				outBuffer[ 1 ] = alphabet.encodeTable[ ( bitBuffer << 4 ) & 0x3f ];
				outBuffer[ 2 ] = (byte) alphabet.padChar;
				outBuffer[ 3 ] = (byte) alphabet.padChar;

				out.write( outBuffer );
				break;

			case 2:
				outBuffer[ 0 ] = alphabet.encodeTable[ bitBuffer >>> 10 ];
				outBuffer[ 1 ] = alphabet.encodeTable[ ( bitBuffer >>> 4 ) & 0x3f ];
				outBuffer[ 2 ] = alphabet.encodeTable[ ( bitBuffer << 2 ) & 0x3f ];
				outBuffer[ 3 ] = (byte) alphabet.padChar;

				out.write( outBuffer );
				break;

			default:
				break;
			}
		}
		else
		{
			switch ( bitCount )
			{
			case 1:
				outBuffer[ 0 ] = alphabet.encodeTable[ bitBuffer >>> 2 ];
				outBuffer[ 1 ] = alphabet.encodeTable[ ( bitBuffer << 4 ) & 0x3f ];

				out.write( outBuffer, 0, 2 );
				break;

			case 2:
				outBuffer[ 0 ] = alphabet.encodeTable[ bitBuffer >>> 10 ];
				outBuffer[ 1 ] = alphabet.encodeTable[ ( bitBuffer >>> 4 ) & 0x3f ];
				outBuffer[ 2 ] = alphabet.encodeTable[ ( bitBuffer << 2 ) & 0x3f ];

				out.write( outBuffer, 0, 3 );
				break;

			default:
				break;
			}
		}

		out.close( );
	}

	@Override
	public void flush( )
	{
		// Ends a partial group immediately, with padding, and then clears the state, so writing
		// 'a', flushing and writing 'b' gives "YQ==Yg==" once closed. The sink itself is not
		// flushed.
		if ( alphabet.padded )
		{
			switch ( bitCount )
			{
			case 1:
				outBuffer[ 0 ] = alphabet.encodeTable[ bitBuffer >>> 2 ];
				outBuffer[ 1 ] = alphabet.encodeTable[ ( bitBuffer << 4 ) & 0x3f ];
				outBuffer[ 2 ] = (byte) alphabet.padChar;
				outBuffer[ 3 ] = (byte) alphabet.padChar;

				out.write( outBuffer );
				break;

			case 2:
				outBuffer[ 0 ] = alphabet.encodeTable[ bitBuffer >>> 10 ];
				outBuffer[ 1 ] = alphabet.encodeTable[ ( bitBuffer >>> 4 ) & 0x3f ];
				outBuffer[ 2 ] = alphabet.encodeTable[ ( bitBuffer << 2 ) & 0x3f ];
				outBuffer[ 3 ] = (byte) alphabet.padChar;

				out.write( outBuffer );
				break;

			default:
				break;
			}
		}
		else
		{
			switch ( bitCount )
			{
			case 1:
				outBuffer[ 0 ] = alphabet.encodeTable[ bitBuffer >>> 2 ];
				outBuffer[ 1 ] = alphabet.encodeTable[ ( bitBuffer << 4 ) & 0x3f ];

				out.write( outBuffer, 0, 2 );
				break;

			case 2:
				outBuffer[ 0 ] = alphabet.encodeTable[ bitBuffer >>> 10 ];
				outBuffer[ 1 ] = alphabet.encodeTable[ ( bitBuffer >>> 4 ) & 0x3f ];
				outBuffer[ 2 ] = alphabet.encodeTable[ ( bitBuffer << 2 ) & 0x3f ];

				out.write( outBuffer, 0, 3 );
				break;

			default:
				break;
			}
		}

		bitCount = 0;
		bitBuffer = 0;
	}
}
