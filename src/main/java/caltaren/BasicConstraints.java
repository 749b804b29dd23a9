package caltaren;

import asn1.ObjectIdentifier;

/**
 * Расширение BasicConstraints сертификата X.509v3.
 */
public class BasicConstraints extends Extension {
	/** ASN1 идентификатор {2 5 29 19} */
	public static final ObjectIdentifier oid = new ObjectIdentifier(2,5,29,19);

	/**
	 * DER values: an empty SEQUENCE, or for a CA a SEQUENCE holding BOOLEAN TRUE.
	 */
	private static final byte[] emptyValue = { 0x30, 0 },
			encodedTrue = { 0x30, 3, 1, 1, (byte)0xFF };

	public final boolean critical = false;

	/** Максимальное количество последующих промежуточных сертификатов 
	 * в иерархии корректных сертификатов. <br>
	 * Если pathLength=-1, то это поле отсутствует. */
	public final int pathLength = -1;

	/** Whether the subject is a certificate authority. */
	public final boolean ca;


	/**
	 * Создать расширение BasicConstraints.
	 */
	public BasicConstraints(boolean forCA) {
		// forCA picks both the encoded value and the second Extension argument; no path length is
		// ever encoded.
		super(oid, forCA, forCA ? encodedTrue : emptyValue);
		this.ca = forCA;
	}
}
