/*
 * Lists the certificate versions; only V3 lets Certificate accept extensions.
 */
package cert2;

public enum CertVersion {
    V1, V2, V3;
}
