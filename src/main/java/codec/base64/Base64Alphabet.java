/*
 * Holds one 64-symbol Base64 alphabet in three forms (bytes, chars and a reverse lookup), together
 * with its padding setting. The standard instance is the usual A-Z, a-z, 0-9, '+', '/' alphabet
 * padded with '='.
 */
package codec.base64;

import java.util.Arrays;

public class Base64Alphabet
{
	static final Base64Alphabet standard = new Base64Alphabet(
		"ABCDEFGHIJKLMNOPQRSTUVWXYZ"
		+ "abcdefghijklmnopqrstuvwxyz"
		+ "0123456789+/", '=', true
	);

	final byte[] encodeTable;

	final char[] charTable;

	final int[] decodeTable;

	final char padChar;

	final boolean padded;

	/**
	 * Builds an unpadded alphabet, so the encoders emit no pad symbols. The space stored as
	 * padChar is only a placeholder value.
	 */
	public Base64Alphabet( String table, boolean allowsBadLines )
	{
		if ( table.length( ) != 64 )
			throw new IllegalArgumentException( );

		// Each symbol's byte value indexes the 128-entry decodeTable, so every symbol must be
		// below 128.
		encodeTable = table.getBytes( );
		charTable = table.toCharArray( );
		padChar = ' ';
		padded = false;

		// -1 marks a byte that is not part of the alphabet, and -2 marks whitespace when
		// allowsBadLines is set. The alphabet symbols are assigned last, so they override both
		// markers.
		decodeTable = new int[ 128 ];
		Arrays.fill( decodeTable, -1 );
		if ( allowsBadLines )
		{
			decodeTable[ Character.codePointAt( " ", 0 ) ] = -2;
			decodeTable[ Character.codePointAt( "\t", 0 ) ] = -2;	
			decodeTable[ Character.codePointAt( "\r", 0 ) ] = -2;
			decodeTable[ Character.codePointAt( "\n", 0 ) ] = -2;
		}
		for ( int i = 0; i < 64; i++ )
			decodeTable[ encodeTable[ i ] ] = i;
	}

	public Base64Alphabet( String table, char padChar, boolean allowsBadLines )
	{
		if ( table.length( ) != 64 )
			throw new IllegalArgumentException( );

		encodeTable = table.getBytes( );
		charTable = table.toCharArray( );
		this.padChar = padChar;
		padded = true;

		decodeTable = new int[ 128 ];
		Arrays.fill( decodeTable, -1 );
		if ( allowsBadLines )
		{
			decodeTable[ Character.codePointAt( " ", 0 ) ] = -2;
			decodeTable[ Character.codePointAt( "\t", 0 ) ] = -2;
			decodeTable[ Character.codePointAt( "\r", 0 ) ] = -2;
			decodeTable[ Character.codePointAt( "\n", 0 ) ] = -2;
		}
		for ( int i = 0; i < 64; i++ )
			decodeTable[ encodeTable[ i ] ] = i;
	}
}
