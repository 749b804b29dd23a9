/*
 * Holds symbol tables for various digit sets and parses a string of those symbols into a Uint52.
 * parse reads from the last character to the first, so the first character is the least
 * significant digit: "21" with decimalDigits gives 1, then 10*1+2 = 12.
 */
package codec.basen;

import bitset.Uint52;

public class BaseNCodec
{
	public static char[] decimalDigits = "0123456789".toCharArray( );

	public static char[] base62Digits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray( );

	public static char[] tokenChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!#$%&'*+-.^_`|~".toCharArray( );

	public static char[] quotedStringChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!#$%&'()*+-./:<=>?@[]^_`{|}~".toCharArray( );

	public static char[] attributeChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!#$%&'*+-.^_`~".toCharArray( );

	public static char[] valueChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!#$%&'()*+-./:<=>?@[]^_`{}~".toCharArray( );

	public static char[] unreservedChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_.~".toCharArray( );

	@SuppressWarnings( "null" )
	public static Uint52 parse( String v, char[] table )
	{
		// A table shorter than 2 symbols cannot form a base and throws, while a null or empty
		// string returns null.
		if ( table == null || table.length < 2 )
			throw new IllegalArgumentException( );
		if ( v == null || v.length( ) == 0 )
			return null;

		int len = table.length;
		char[] cs = v.toCharArray( );

		long value = 0;
		for ( int i = cs.length - 1; i >= 0; i-- )
		{
			int index = indexOfChar( cs[ i ], table );
			// Any character not in the table makes the whole parse return null.
			if ( index < 0 )
				return null;

			value = len * value + index;
		}

		return new Uint52( value );
	}

	private static int indexOfChar( char c, char[] table )
	{
		// Linear scan where the first match wins, so if a table repeats a symbol only its first
		// index is used.
		int index = 0;
		for ( char k : table )
		{
			if ( c == k )
				return index;
			else
				index++;
		}

		return -1;
	}
}
