/*
 * Four-word array that can be built from explicit words, filled from RandomUtil, or copied.
 */
package digest;

import app.util.RandomUtil;

public class Block4 extends WordArray {

    @Override
    public Object clone() {
        // Returns copy(), a new Block4 with its own array, rather than calling Object.clone.
        return copy();
    }
    

    

    public static Block4 random() {
        return new Block4(
              RandomUtil.nextRandomInt()
            , RandomUtil.nextRandomInt()
            , RandomUtil.nextRandomInt()
            , RandomUtil.nextRandomInt()
        );
    }


    public Block4() {
        words = new int[4];
    }


    public Block4(int w0, int w1, int w2, int w3) {
        words = new int[4];
        words[0] = w0;
        words[1] = w1;
        words[2] = w2;
        words[3] = w3;
    }
    
    
    

    @Override
    protected int wordCount() {
        return 4;
    }



    /**
     * Builds a fresh array, so changes to the copy never reach this block.
     */
    public Block4 copy() {
        return new Block4(words[0], words[1], words[2], words[3]);
    }


}
