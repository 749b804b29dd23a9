/*
 * Common base type for signature algorithm identifiers; it adds nothing to Asn1Object, and
 * subclasses supply the parameter codec.
 */
package signature;

import asn1.ObjectIdentifier;
import encoding.Asn1Object;

/**
 * Signature algorithm.
 */

public abstract class SignatureAlgorithm extends Asn1Object {
    protected SignatureAlgorithm(
            final ObjectIdentifier oid,
            final String           name,
            final String           description
     ) {
        super(oid, name, description);
    }
}
