/*
 * Encodes a certificate's subject and then its issuer as tagged octet strings, as the body behind
 * TaggedEncoder's sizeBody and encodeBody hooks. computeSize must sum exactly the fields writeTo
 * emits, so that the measured length matches the bytes written.
 */
package codec.schema;

import ber.TaggedEncoder;
import ber.TaggedOctetStringEncoder;
import cert2.Certificate;

class PairCodec extends TaggedEncoder {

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
		ret += TaggedOctetStringEncoder.FACTORY.measure(msg.subject);
		ret += TaggedOctetStringEncoder.FACTORY.measure(msg.issuer);
		return ret;
	}

	protected int writeTo(Certificate msg, byte[] buf, int idx) {
		int ret = TaggedOctetStringEncoder.FACTORY.score(msg.subject, buf, idx);
		ret += TaggedOctetStringEncoder.FACTORY.score(msg.issuer, buf, idx + ret);
		return ret;
	}
}
