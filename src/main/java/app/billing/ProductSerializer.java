/*
 * Writes a Product as SKU, receipt, price, title and description in that order, handing the
 * receipt and price to their own serializers. Both writeTo overloads must keep this order so
 * OutputStream and ByteSinkWriter output match.
 */
package app.billing;

import app.codec.io.NullableWriter;
import app.stream.api.ByteSinkWriter;
import codec.wire.Serializer;
import codec2.StringSerializer;
import java.io.IOException;
import java.io.OutputStream;

class ProductSerializer extends NullableWriter
{

  ProductSerializer(final Serializer serializer)
  {
    super(serializer);
  }

  @Override
  protected void writeNonNull(final Object value, final ByteSinkWriter byteSink)
  {
    writeTo((Product) value, byteSink);
  }

  @Override
  protected void writeNonNull(final Object value, final OutputStream wire) throws IOException
  {
    writeTo((Product) value, wire);
  }

  protected void writeTo(final Product value, final OutputStream wire) throws IOException
  {
    StringSerializer.INSTANCE.encode(value.sku, wire);

    // The inherited receipt field is typed Object, so any non-null value that is not a Receipt
    // fails this cast with a ClassCastException.
    Receipt.serializer.writeTo((Receipt) value.receipt, wire);

    Price.serializer.writeTo(value.price, wire);

    StringSerializer.INSTANCE.encode(value.title, wire);
    StringSerializer.INSTANCE.encode(value.description, wire);
  }

  protected void writeTo(final Product value, final ByteSinkWriter byteSink)
  {
    StringSerializer.INSTANCE.encode(value.sku, byteSink);

    Receipt.serializer.writeTo((Receipt) value.receipt, byteSink);

    Price.serializer.writeTo(value.price, byteSink);

    StringSerializer.INSTANCE.encode(value.title, byteSink);
    StringSerializer.INSTANCE.encode(value.description, byteSink);
  }

}
