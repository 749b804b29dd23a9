/*
 * Narrower type under Node that adds nothing beyond what Node already requires.
 */
package codec;

public interface Value extends Node {
    
}
