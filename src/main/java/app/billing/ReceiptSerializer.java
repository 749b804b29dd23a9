/*
 * Writes a Receipt as five strings in the fixed order store, order id, receipt, payload,
 * signature. The writeNonNull overrides cast the value and pass it to the writeTo overload for the
 * target, so both overloads must list the fields in the same order.
 */
package app.billing;

import app.codec.io.NullableWriter;
import app.stream.api.ByteSinkWriter;
import codec.wire.Serializer;
import codec2.StringSerializer;
import java.io.IOException;
import java.io.OutputStream;

class ReceiptSerializer extends NullableWriter
{

  ReceiptSerializer(final Serializer serializer)
  {
    super(serializer);
  }

  @Override
  protected void writeNonNull(final Object value, final ByteSinkWriter byteSink)
  {
    writeTo((Receipt) value, byteSink);
  }

  @Override
  protected void writeNonNull(final Object value, final OutputStream wire) throws IOException
  {
    writeTo((Receipt) value, wire);
  }

  protected void writeTo(final Receipt value, final OutputStream wire) throws IOException
  {
    // Each field is handed to StringSerializer on its own, including null fields, so the field
    // count never changes.
    StringSerializer.INSTANCE.encode(value.store, wire);
    StringSerializer.INSTANCE.encode(value.orderId, wire);
    StringSerializer.INSTANCE.encode(value.receipt, wire);
    StringSerializer.INSTANCE.encode(value.payload, wire);
    StringSerializer.INSTANCE.encode(value.signature, wire);
  }

  protected void writeTo(final Receipt value, final ByteSinkWriter byteSink)
  {
    StringSerializer.INSTANCE.encode(value.store, byteSink);
    StringSerializer.INSTANCE.encode(value.orderId, byteSink);
    StringSerializer.INSTANCE.encode(value.receipt, byteSink);
    StringSerializer.INSTANCE.encode(value.payload, byteSink);
    StringSerializer.INSTANCE.encode(value.signature, byteSink);
  }

}
