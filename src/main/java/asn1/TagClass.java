package asn1;

/**
 * ASN1 enumType={Universal, Application, Specific, Private}<br>
 * ASN1 indentifiers={0, 64, 128, 192}
 */
public enum TagClass  {
	/**
	 * Values are the two high bits of a tag octet, so 128 is binary 10000000.
	 */
	UNIVERSAL(0), APPLICATION(64), PRIVATE(192), CONTEXT_SPECIFIC(128);

	/** Значение идентификатора класса */
	public final int tagBits;

	TagClass(int tagBits) {
		this.tagBits = tagBits;
	}
}
