/*
 * Builds the convenience digest methods on update and digest. digest(byte[]) resets first, while
 * the ranged form adds to whatever was already fed.
 */
package crypto.base;

import digest.Digest;

public abstract class AbstractDigest implements Digest {

    @Override
    public void update(byte[] content) {
        update(content, 0, content.length);
    }

    public byte[] digest(byte[] content, int start, int byteCount) {
        update(content, start, byteCount);
        return digest();
    }

    @Override
    public byte[] digest(byte[] content) {
        reset();
        return digest(content, 0, content.length);
    }

}
