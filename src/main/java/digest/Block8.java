/*
 * Eight-word array that Sha256 uses as the hash state compress updates in place. It offers a
 * zero-filled no-arg constructor, an explicit-word constructor, a random factory and a shared
 * Factory instance.
 */
package digest;

import app.util.Factory;
import app.util.RandomUtil;

public class Block8 extends WordArray {

    /**
     * Shared factory whose create returns a new zero-filled Block8 on each call.
     */
    public static final Factory factory = new Block8Factory();
    
    public static Block8 random() {
        return new Block8(
              RandomUtil.nextRandomInt()
            , RandomUtil.nextRandomInt()
            , RandomUtil.nextRandomInt()
            , RandomUtil.nextRandomInt()
            , RandomUtil.nextRandomInt()
            , RandomUtil.nextRandomInt()
            , RandomUtil.nextRandomInt()
            , RandomUtil.nextRandomInt()
       );
        
    }



    public Block8() {
        words = new int[8];
    }

    
    public Block8(int w0, int w1, int w2, int w3, int w4, int w5, int w6, int w7) {
        words = new int[8];
        words[0] = w0;
        words[1] = w1;
        words[2] = w2;
        words[3] = w3;
        words[4] = w4;
        words[5] = w5;
        words[6] = w6;
        words[7] = w7;
    }
    
    

    @Override
    protected int wordCount() {
        return 8;
    }

}
