/*
 * Base for encoders that write one constructed universal tag-16 element.
 */
package ber;

public abstract class TaggedEncoder extends AbstractEncoder {
    protected TaggedEncoder() {
        super(16, true);
    }
}
