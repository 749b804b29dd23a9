/*
 * Encodes a certificate's signature algorithm as a sequence and then its validity as a bit string,
 * forming the body that the TaggedEncoder base reaches through sizeBody and encodeBody.
 * computeSize and writeTo must cover the same fields in the same order.
 */
package codec.schema;

import ber.BitStringEncoder;
import ber.TaggedEncoder;
import cert2.Certificate;
import encoding.Asn1Object;

class ExtraFieldsCodec extends TaggedEncoder {

	@Override
	protected int sizeBody(Object msg) {
		return computeSize((Certificate) msg);
	}

	@Override
	protected int encodeBody(Object msg, byte[] buf, int idx) {
		return this.writeTo((Certificate) msg, buf, idx);
	}

	protected int computeSize(Certificate msg) {
		int ret = 0;
		ret += Asn1Object.SEQUENCE_CODEC.measure(msg.signatureAlgorithm);
		ret += BitStringEncoder.FACTORY.measure(msg.validity);
		return ret;
	}

	protected int writeTo(Certificate msg, byte[] buf, int idx) {
		int ret = Asn1Object.SEQUENCE_CODEC.score(msg.signatureAlgorithm, buf, idx);
		// The second field is written where the first ended, at idx + ret.
		ret += BitStringEncoder.FACTORY.score(msg.validity, buf, idx + ret);
		return ret;
	}
}
