/*
 * Factory whose create returns a new empty HashMap from newHashMap on each call.
 */
package app.util;

import java.util.HashMap;

public class HashMapFactory implements Factory {
    @Override
    public Object create() {
        return newHashMap();
    }
    public HashMap newHashMap() {
        return new HashMap();
    }
}
