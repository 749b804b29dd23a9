/*
 * Signature algorithm identifier whose parameters are always encoded as ASN.1 NULL, using the
 * shared NULL_CODEC from Asn1Object.
 */
package signature;

import asn1.ObjectIdentifier;
import app.codec.api.FullResolver;

class SignatureAlgorithmCodec extends SignatureAlgorithm {
    protected SignatureAlgorithmCodec(
            final ObjectIdentifier oid,
            final String           name,
            final String           description
    ) {
        super(oid, name, description);
    }

    @Override
    protected FullResolver getCodec() {
        return NULL_CODEC;
    }
}
