/*
 * Lets an X.500 string attribute be encoded by passing only its raw value bytes to the wrapped
 * resolver.
 */
package name;

import app.codec.api.FullResolver;
import app.codec.base.TransformingFullDelegate;

class TaggedAttributeWrapper extends TransformingFullDelegate {
    final X500StringAttribute attribute;

    @Override
    public Object transform(Object obj) {
        // Uses the object passed in, not the attribute field stored at construction.
        return extractValue((X500StringAttribute)obj);
    }


    TaggedAttributeWrapper(X500StringAttribute attribute, FullResolver resolver){
        super(resolver);
        this.attribute = attribute;
    }

    public byte[] extractValue(X500StringAttribute object) {
        return object.value;
    }
}
