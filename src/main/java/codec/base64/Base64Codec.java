/*
 * A Base64 StreamEncoder with no members of its own, exposed as Base64OutputStream.defaultCodec.
 */
package codec.base64;

import app.io.StreamEncoder;

class Base64Codec implements StreamEncoder
{
}
