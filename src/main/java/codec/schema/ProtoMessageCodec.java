/*
 * Encodes the main body of a certificate as a fixed run of fields: an optional version, the serial
 * number, the public key info and the attributes. PairCodec then writes subject and issuer, the
 * extension list follows, and ExtraFieldsCodec writes the signature algorithm and validity.
 * Optional notBefore, notAfter and usages come last under context tags 1, 2 and 3. computeSize and
 * writeTo walk the same fields under the same conditions, so a field added to one must be added to
 * the other or the measured length will disagree with the written bytes. The nested codecs are
 * static and shared by every call.
 */
package codec.schema;

import app.codec.api.FullResolver;
import app.codec.api.StrictResolver;
import asn1.TagClass;
import ber.BigIntegerEncoder;
import ber.BitStringEncoder;
import ber.IntegerEncoder;
import ber.IterableEncoder;
import ber.ObjectArrayEncoder;
import ber.TaggedEncoder;
import cert2.Certificate;
import cert2.CertVersion;
import encoding.Asn1Object;
import extension.Extension;
import name.X500Attribute;

public class ProtoMessageCodec extends TaggedEncoder {

	/**
	 * The constructor is private, so this is the only instance the class creates.
	 */
	public static FullResolver CODEC = new ProtoMessageCodec();

	@Override
	protected int sizeBody(Object msg) {
		return computeSize((Certificate) msg);
	}

	@Override
	protected int encodeBody(Object msg, byte[] buf, int idx) {
		return this.writeTo((Certificate) msg, buf, idx);
	}

	private ProtoMessageCodec() {
	}

	protected int computeSize(Certificate msg) {
		int ret = 0;
		// A V1 certificate writes no version field; any other version writes its enum ordinal
		// under context tag 0, e.g. the third constant writes 2.
		if (msg.version != CertVersion.V1) {
			ret += versionCodec.measure(msg.version.ordinal());
		}
		ret += BigIntegerEncoder.FACTORY.measure(msg.serialNumber);
		ret += Asn1Object.SEQUENCE_CODEC.measure(msg.publicKeyInfo);
		ret += repeatedNameCodec.measure(msg.attributes);
		ret += pairCodec.measure(msg);
		ret += repeatedNameCodec.measure(msg.extensionList);
		ret += extraFieldsCodec.measure(msg);
		// These fields are optional: a null notBefore or notAfter, or an empty usages list, adds
		// nothing to the size.
		if (msg.notBefore != null)
			ret += textCodec.measure(msg.notBefore);
		if (msg.notAfter != null)
			ret += bytesCodec.measure(msg.notAfter);
		if (!msg.usages.isEmpty())
			ret += listCodec.measure(msg.usages);
		return ret;
	}

	protected int writeTo(Certificate msg, byte[] buf, int idx) {
		// idx moves past each field in turn, so the result is the span from start to the final
		// position.
		final int start = idx;
		if (msg.version != CertVersion.V1) {
			idx += versionCodec.score(msg.version.ordinal(), buf, idx);
		}
		idx += BigIntegerEncoder.FACTORY.score(msg.serialNumber, buf, idx);
		idx += Asn1Object.SEQUENCE_CODEC.score(msg.publicKeyInfo, buf, idx);
		idx += repeatedNameCodec.score(msg.attributes, buf, idx);
		idx += pairCodec.score(msg, buf, idx);
		idx += repeatedNameCodec.score(msg.extensionList, buf, idx);
		idx += extraFieldsCodec.score(msg, buf, idx);
		if (msg.notBefore != null)
			idx += textCodec.score(msg.notBefore, buf, idx);
		if (msg.notAfter != null)
			idx += bytesCodec.score(msg.notAfter, buf, idx);
		if (!msg.usages.isEmpty())
			idx += listCodec.score(msg.usages, buf, idx);
		return idx - start;
	}

	/**
	 * Context tag numbers 0 to 3 tell the version, notBefore, notAfter and usages fields apart on
	 * the wire.
	 */
	private static final StrictResolver versionCodec = new IntegerEncoder(TagClass.CONTEXT_SPECIFIC, 0, false);
	private static final StrictResolver repeatedNameCodec = new IterableEncoder(new ObjectArrayEncoder(X500Attribute.CODEC));
	private static final StrictResolver pairCodec = new PairCodec();
	private static final StrictResolver extraFieldsCodec = new ExtraFieldsCodec();
	private static final StrictResolver textCodec = new BitStringEncoder(TagClass.CONTEXT_SPECIFIC, 1, true);
	private static final StrictResolver bytesCodec = new BitStringEncoder(TagClass.CONTEXT_SPECIFIC, 2, true);
	private static final StrictResolver listCodec = new IterableEncoder(TagClass.CONTEXT_SPECIFIC, 3, false, Extension.CODEC);
}
