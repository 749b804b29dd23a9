/*
 * RSA algorithm identifier whose parameters are always encoded as ASN.1 NULL, through the shared
 * NULL_CODEC.
 */
package rsa;

import asn1.ObjectIdentifier;
import app.codec.api.FullResolver;

class RsaAlgorithmCodec extends RsaAlgorithm {
    protected RsaAlgorithmCodec(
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
