/*
 * Encodes a whole certificate as the ProtoMessageCodec body, then the public key info as a
 * sequence and the signature as a bit string. Each write starts where the previous one ended, and
 * computeSize adds up the same three parts in the same order.
 */
package codec.schema;

import app.codec.api.FullResolver;
import ber.BitStringEncoder;
import ber.TaggedEncoder;
import cert2.Certificate;
import encoding.Asn1Object;

public class UnknownFieldsCodec extends TaggedEncoder {

	/**
	 * The constructor is private, so this is the only instance the class creates.
	 */
	public static final FullResolver CODEC = new UnknownFieldsCodec();

	@Override
	protected int sizeBody(Object msg) {
		return computeSize((Certificate) msg);
	}

	@Override
	protected int encodeBody(Object msg, byte[] buf, int idx) {
		return this.writeTo((Certificate) msg, buf, idx);
	}

	private UnknownFieldsCodec() {
	}

	protected int computeSize(Certificate msg) {
		int ret = 0;
		ret += ProtoMessageCodec.CODEC.measure(msg);
		ret += Asn1Object.SEQUENCE_CODEC.measure(msg.publicKeyInfo);
		ret += BitStringEncoder.FACTORY.measure(msg.signature);
		return ret;
	}

	protected int writeTo(Certificate msg, byte[] buf, int idx) {
		final int start = idx;
		idx += ProtoMessageCodec.CODEC.score(msg, buf, idx);
		idx += Asn1Object.SEQUENCE_CODEC.score(msg.publicKeyInfo, buf, idx);
		idx += BitStringEncoder.FACTORY.score(msg.signature, buf, idx);
		return idx - start;
	}
}
