/*
 * Factory whose create returns a new empty ArrayList from newArrayList on each call.
 */
package app.util;

import java.util.ArrayList;

public class ArrayListFactory implements Factory {
    @Override
    public Object create() {
        return newArrayList();
    }
    public ArrayList newArrayList() {
        return new ArrayList();
    }
}
