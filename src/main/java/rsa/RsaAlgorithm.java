/*
 * Common base type for RSA algorithm identifiers; it adds nothing to Asn1Object, and subclasses
 * choose the parameter codec.
 */
package rsa;

import asn1.ObjectIdentifier;
import encoding.Asn1Object;

/**
 * Algorithm wrapper for RSA (PKCS#1 v1.5).
 */

public abstract class RsaAlgorithm extends Asn1Object {
    protected RsaAlgorithm(
            final ObjectIdentifier oid,
            final String           name,
            final String           description
    ) {
        super(oid, name, description);
    }
}
