/*
 * Splits input into fixed-size blocks for a subclass compression step and tracks the total length
 * for padding. After digest the result is cached, and further updates are refused until reset.
 */
package crypto.base;

public abstract class BlockDigest extends AbstractDigest {

    private final byte[] buffer;
    private final int blockSize;

    private byte[] result;
    private int bufferOffset;
    private long byteCount;

    protected BlockDigest(int blockSize) {
        this.buffer = new byte[blockSize];
        this.blockSize = blockSize;
        this.result = null;
        this.bufferOffset = 0;
        this.byteCount = 0;
        // This call runs before the subclass's field initializers, so resetState must not depend
        // on them, and any subclass field with an initializer would overwrite what it sets.
        resetState();
    }

    protected abstract void resetState();

    protected abstract void processBlock(byte[] buffer, int offset);

    protected abstract byte[] finish(byte[] buffer, int bufferOffset, long byteCount);

    @Override
    public final void reset() {
        this.result = null;
        this.bufferOffset = 0;
        this.byteCount = 0;
        resetState();
    }

    @Override
    public void update(byte[] buffer, int start, int byteCount) {
        if (result != null) {
            throw new IllegalStateException();
        }

        // The parameter shadows this field and is consumed below, so the total has to be added
        // first.
        this.byteCount += byteCount;

        // Example with 64-byte blocks: 60 bytes buffered plus 10 new fills the 4 free bytes,
        // compresses that block and leaves 6 bytes buffered.
        if (bufferOffset > 0) {
            int spaceInBuffer = blockSize - bufferOffset;
            if (byteCount < spaceInBuffer) {
                System.arraycopy(buffer, start, this.buffer, bufferOffset, byteCount);
                bufferOffset += byteCount;
                return;
            } else {
                System.arraycopy(buffer, start, this.buffer, bufferOffset, spaceInBuffer);
                processBlock(this.buffer, 0);
                start += spaceInBuffer;
                byteCount -= spaceInBuffer;
            }
        }

        for (; byteCount >= blockSize; byteCount -= blockSize, start += blockSize) {
            processBlock(buffer, start);
        }

        // Fewer than blockSize bytes stay buffered, so finish always has room for at least one
        // padding byte.
        bufferOffset = byteCount;
        if (byteCount != 0) {
            System.arraycopy(buffer, start, this.buffer, 0, byteCount);
        }
    }

    @Override
    public byte[] digest() {
        byte[] result;
        if (this.result != null) {
            result = this.result;
        } else {
            result = finish(buffer, bufferOffset, byteCount);
            this.result = result;
        }
        return result;
    }

}
