/*
 * Lets an IA5 string attribute be encoded by handing only its raw value bytes to the wrapped
 * resolver.
 */
package email;

import app.codec.api.FullResolver;
import app.codec.base.TransformingFullDelegate;

class EmailAddressWrapper extends TransformingFullDelegate {
    final IA5StringAttribute attribute;

    @Override
    public Object transform(Object obj) {
        // Uses the object passed in, not the stored attribute field.
        return extractValue((IA5StringAttribute)obj);
    }


    EmailAddressWrapper(IA5StringAttribute attribute, FullResolver resolver){
        super(resolver);
        this.attribute = attribute;
    }

    public byte[] extractValue(IA5StringAttribute object) {
        return object.value;
    }
}
