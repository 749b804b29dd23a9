/*
 * Holds the fields of a certificate being assembled, with lists for name attributes, extension
 * entries and usages that start empty and grow through the add methods. The critical flag set at
 * construction decides whether extensionList is a separate list or the same list object as
 * attributes.
 */
package cert2;

import asn1.UTCTime;
import bitset.BitArray;
import caltaren.Extension;
import name.X500Attribute;
import rsa.RsaAlgorithm;
import signature.SignatureAlgorithm;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class Certificate {

    /**
     * Fixed at construction because extensionList is bound once in the constructor according to
     * it.
     */
    private final boolean critical;
    public CertVersion version;
    public BigInteger serialNumber;
    public List attributes;
    public UTCTime subject;
    public UTCTime issuer;
    public List extensionList;
    public RsaAlgorithm signatureAlgorithm;
    public BitArray validity;
    public BitArray notBefore;
    public BitArray notAfter;
    public List<Extension> usages;
    public SignatureAlgorithm publicKeyInfo;
    public BitArray signature;

    public Certificate(boolean critical,
                       CertVersion version,
                       BigInteger serialNumber,
                       UTCTime subject,
                       UTCTime issuer,
                       RsaAlgorithm signatureAlgorithm,
                       BitArray validity,
                       SignatureAlgorithm publicKeyInfo) {
        this.critical = critical;
        this.version = version;
        this.serialNumber = serialNumber;
        this.attributes = new ArrayList();
        this.subject = subject;
        this.issuer = issuer;
        // When critical is true, both fields refer to one list, so anything added through either
        // field appears in both.
        this.extensionList = (critical ? attributes : new ArrayList());
        this.signatureAlgorithm = signatureAlgorithm;
        this.validity = validity;
        this.notBefore = null;
        this.notAfter = null;
        this.usages = new ArrayList();
        this.publicKeyInfo = publicKeyInfo;
        this.signature = null;
    }

    /**
     * Appends the whole varargs array as a single element of extensionList, not one element per
     * attribute; an empty call throws IllegalArgumentException and adds nothing.
     */
    public void addAttributes(X500Attribute... attributes) {
        if (attributes.length != 0) {
            this.extensionList.add(attributes);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public void addExtension(Extension extension) {
        // Only a V3 certificate accepts extensions; any other version, including null, throws
        // IllegalStateException before the list is touched.
        if (version != CertVersion.V3) {
            throw new IllegalStateException();
        }
        this.usages.add(extension);
    }
}
