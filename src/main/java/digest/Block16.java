/*
 * Sixteen-word block that Sha256.compress takes as its message input.
 */
package digest;

public class Block16 extends WordArray {
    

    public Block16() {
        words = new int[16];
    }

    @Override
    protected int wordCount() {
        return 16;
    }

    

}
