package extension;

import asn1.ObjectIdentifier;
import app.codec.api.FullResolver;

/**
 * Represents an X509v3 certificate extension.
 */

public abstract class Extension {
    /**
     * The object identifier.
     */

    public final ObjectIdentifier oid;

    /**
     * The critical attribute.  If {@code true}, the extension may not be
     * ignored.
     */

    public final boolean critical;

    /**
     * Raw extension value bytes, stored exactly as given.
     */
    final byte[] value;

    protected Extension(
            final ObjectIdentifier oid,
            final boolean          critical,
            final byte[]           value
    ) {
        this.oid      = oid;
        this.critical = critical;
        this.value    = value;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show in this extension.
     */
    public byte[] getValue() {
        return this.value;
    }

    /**
     * Codec for X509v3 extensions.
     */

    public static final FullResolver CODEC = new ExtensionCodec();
}
