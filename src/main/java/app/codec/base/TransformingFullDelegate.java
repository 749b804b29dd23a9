/*
 * Transforming delegate whose target must be a FullResolver, so it is also a FullResolver.
 */
package app.codec.base;

import app.codec.api.FullResolver;

public abstract class TransformingFullDelegate extends TransformingDelegate implements FullResolver {
    public TransformingFullDelegate(FullResolver delegate) { super(delegate); }
}
