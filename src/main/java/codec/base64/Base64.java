/*
 * Converts bytes to Base64 text, either as a String or into a caller's byte array, and decodes
 * Base64 bytes back. Every method is driven by a Base64Alphabet: charTable or encodeTable for
 * output symbols, decodeTable for input, and padded with padChar for the trailing symbols.
 * Encoding turns each full 3-byte group into 4 symbols and then handles a 1- or 2-byte tail on its
 * own.
 */
package codec.base64;

import app.util.Constants;
import app.util.UtilException;

public class Base64
{
	public static String encode( byte[] data )
	{
		return encodeWith( data, Base64Alphabet.standard );
	}

	public static String encodeWith( byte[] src, Base64Alphabet alphabet )
	{
		if ( src == null )
			return null;

		// Padded output rounds up to whole quartets, so 5 bytes give (7)/3*4 = 8 chars. Unpadded
		// output keeps only the needed symbols, so 5 bytes give (22)/3 = 7.
		int len = ( alphabet.padded ? ( src.length + 2 ) / 3 * 4
				: ( src.length * 4 + 2 ) / 3 );
		char[] out = new char[ len ];

		// tailIndex is the largest multiple of 3 not above the length; for 5 bytes it is 3,
		// leaving a 2-byte tail.
		int ip = 0, op = 0, t, tailIndex = src.length / 3 * 3;
		int b1, b2, b3;

		while ( ip < tailIndex )
		{
			b1 = src[ ip++ ] & 0xff;
			b2 = src[ ip++ ] & 0xff;
			b3 = src[ ip++ ] & 0xff;

			// Packs three bytes into 24 bits, which are then read as four 6-bit indices from high
			// to low.
			t = ( b1 << 16 ) + ( b2 << 8 ) + b3;

			out[ op++ ] = alphabet.charTable[ ( t >> 18 ) & 0x3f ];
			out[ op++ ] = alphabet.charTable[ ( t >> 12 ) & 0x3f ];
			out[ op++ ] = alphabet.charTable[ ( t >> 6 ) & 0x3f ];
			out[ op++ ] = alphabet.charTable[ t & 0x3f ];
		}

		switch ( src.length - ip )
		{
		case 0:
			break;
		case 1:
			// A lone byte yields its top 6 bits and then its low 2 bits moved up into a 6-bit
			// index; 0xFF gives indices 63 and 48.
			t = src[ ip ] & 0xff;

			out[ op++ ] = alphabet.charTable[ t >>> 2 ];
			out[ op++ ] = alphabet.charTable[ ( t << 4 ) & 0x3f ];

			if ( alphabet.padded )
			{
				out[ op++ ] = alphabet.padChar;
				out[ op++ ] = alphabet.padChar;
			}
			break;
		case 2:
			// Two bytes give 16 bits, split as 6, 6 and the last 4 bits shifted left by 2.
			t = ( ( src[ ip ] & 0xff ) << 8 ) + ( src[ ip + 1 ] & 0xff );

			out[ op++ ] = alphabet.charTable[ ( t >>> 10 ) ];
			out[ op++ ] = alphabet.charTable[ ( t >>> 4 ) & 0x3f ];
			out[ op++ ] = alphabet.charTable[ ( t << 2 ) & 0x3f ];

			if ( alphabet.padded )
				out[ op++ ] = alphabet.padChar;
			break;
		default:
			throw new UtilException( );
		}

		return new String( out );
	}

	/**
	 * Writes starting at op and returns the number of symbols written, not the end position. dst
	 * must have encodedLength room from op, and padChar is stored as its low 8 bits only.
	 */
	public static int encodeInto( byte[] src, byte[] dst, int op, Base64Alphabet alphabet )
	{
		if ( src == null )
			return 0;

		int len = ( alphabet.padded ? ( src.length + 2 ) / 3 * 4
				: ( src.length * 4 + 2 ) / 3 );

		int ip = 0, t, tailIndex = src.length / 3 * 3;
		int b1, b2, b3;

		while ( ip < tailIndex )
		{
			b1 = src[ ip++ ] & 0xff;
			b2 = src[ ip++ ] & 0xff;
			b3 = src[ ip++ ] & 0xff;

			t = ( b1 << 16 ) + ( b2 << 8 ) + b3;

			dst[ op++ ] = alphabet.encodeTable[ ( t >> 18 ) & 0x3f ];
			dst[ op++ ] = alphabet.encodeTable[ ( t >> 12 ) & 0x3f ];
			dst[ op++ ] = alphabet.encodeTable[ ( t >> 6 ) & 0x3f ];
			dst[ op++ ] = alphabet.encodeTable[ t & 0x3f ];
		}

		switch ( src.length - ip )
		{
		case 0:
			return len;
		case 1:
			t = src[ ip ] & 0xff;

			dst[ op++ ] = alphabet.encodeTable[ t >>> 2 ];
			dst[ op++ ] = alphabet.encodeTable[ ( t << 4 ) & 0x3f ];

			if ( alphabet.padded )
			{
				dst[ op++ ] = (byte) alphabet.padChar;
				dst[ op++ ] = (byte) alphabet.padChar;
			}

			return len;
		case 2:
			t = ( ( src[ ip ] & 0xff ) << 8 ) + ( src[ ip + 1 ] & 0xff );

			dst[ op++ ] = alphabet.encodeTable[ ( t >>> 10 ) ];
			dst[ op++ ] = alphabet.encodeTable[ ( t >>> 4 ) & 0x3f ];
			dst[ op++ ] = alphabet.encodeTable[ ( t << 2 ) & 0x3f ];

			if ( alphabet.padded )
				dst[ op++ ] = (byte) alphabet.padChar;

			return len;
		default:
			throw new UtilException( );
		}
	}

	public static int encodedLength( byte[] src, Base64Alphabet alphabet )
	{
		if ( src == null )
			return 0;

		return ( alphabet.padded ? ( src.length + 2 ) / 3 * 4
				: ( src.length * 4 + 2 ) / 3 );
	}

	public static byte[] decode( byte[] data, int offset, int len,
			Base64Alphabet alphabet )
	{
		if ( data == null )
			return null;
		if ( len == 0 )
			return Constants.EMPTY_BYTES;

		// Counts quartets rounded up and then trims the last one. With 6 unpadded chars: 8 > 6 and
		// 7 > 6, so byteTotal goes from 6 to 4 and one full quartet is left. With "xx==" both pad
		// checks hit, giving 1 byte. A single leftover char, as with 5 chars, throws.
		int quartetTotal = ( len + 3 ) / 4;
		int byteTotal = quartetTotal * 3;

		// Short-circuiting means the padChar lookup only runs when the input really reaches that
		// index.
		if ( quartetTotal * 4 > len
				|| data[ offset + quartetTotal * 4 - 1 ] == alphabet.padChar )
		{
			// the 4th char of the last quartet is missing or padding

			if ( quartetTotal * 4 - 1 > len
					|| data[ offset + quartetTotal * 4 - 2 ] == alphabet.padChar )
			{
				// the 3rd char is missing or padding too, 1 byte is left

				if ( quartetTotal * 4 - 2 > len )
					throw new IllegalArgumentException( );
				else
					byteTotal -= 2;
			}
			else
				byteTotal -= 1;

			quartetTotal -= 1;
		}

		byte[] out = new byte[ byteTotal ];
		int opos = 0, qpos = 0, a, b, c, d, ab, abc;

		for ( ; qpos < quartetTotal; qpos++ )
		{
			// Invalid symbols map to -1, and a negative entry stays negative after the shift, so
			// the OR turns negative and the quartet is rejected.
			a = alphabet.decodeTable[ data[ offset++ ] ] << 18;
			b = alphabet.decodeTable[ data[ offset++ ] ] << 12;
			c = alphabet.decodeTable[ data[ offset++ ] ] << 6;
			d = alphabet.decodeTable[ data[ offset++ ] ];

			abc = a | b | c | d;
			if ( abc < 0 )
				throw new IndexOutOfBoundsException( );

			out[ opos++ ] = (byte) ( abc >> 16 );
			out[ opos++ ] = (byte) ( abc >> 8 );
			out[ opos++ ] = (byte) abc;
		}

		// Decodes the trimmed tail. Three chars give 6+6+4 bits, with the 2 spare bits dropped by
		// the >> 2. Two chars give 8 bits, so "/w" gives 63<<2 | 48>>4 = 255.
		switch ( out.length - opos )
		{
		case 2:
			a = alphabet.decodeTable[ data[ offset++ ] ] << 10;
			b = alphabet.decodeTable[ data[ offset++ ] ] << 4;
			c = alphabet.decodeTable[ data[ offset++ ] ] >> 2;

			abc = a | b | c;
			if ( abc < 0 || abc > 65535 )
				throw new IndexOutOfBoundsException( );

			out[ opos++ ] = (byte) ( abc >> 8 );
			out[ opos ] = (byte) abc;

			break;
			
		case 1:
			a = alphabet.decodeTable[ data[ offset++ ] ] << 2;
			b = alphabet.decodeTable[ data[ offset++ ] ] >> 4;

			ab = a | b;
			if ( ab < 0 || ab > 255 )
				throw new IndexOutOfBoundsException( );

			out[ opos ] = (byte) ab;
			break;

		case 0:
			break;

		default:
			throw new UtilException( );
		}

		return out;
	}
}
