/*
 * Gives each thread its own 65-byte array, created on first get.
 */
package armor;

class ThreadBuffer extends ThreadLocal {
    @Override
    protected Object initialValue() {
        return createBuffer();
    }

    protected byte[] createBuffer() {
        return new byte[65];
    }
}
