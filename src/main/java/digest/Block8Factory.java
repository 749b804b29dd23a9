/*
 * Factory that makes new zero-filled Block8 instances for Block8.factory.
 */
package digest;

import app.util.Factory;

class Block8Factory implements Factory {

    @Override
    public Object create() {
        return createBlock();
    }

    public Block8 createBlock() {
        return new Block8();
    }
    
}
