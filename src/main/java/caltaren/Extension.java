package caltaren;

import asn1.ObjectIdentifier;

/**
 * Реализация расширений сертификатов, согласно
 * стандарту X.509v3.
 */
public abstract class Extension extends extension.Extension {

	/**
	 * Создать расширение сертификата
	 * @param id ASN1 идентификатор расширения
	 */
	Extension(ObjectIdentifier id, boolean critical, byte[] value) {
		// The constructor is package-private, so subclasses must live in this package.
		super(id, critical, value);
	}
}
