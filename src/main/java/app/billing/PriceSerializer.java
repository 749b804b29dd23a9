/*
 * Writes a Price as three fields in a fixed order (a long, an integer and a string) to either an
 * OutputStream or a ByteSinkWriter. The writeNonNull overrides cast the value and pass it to the
 * writeTo overload for that target, so both overloads must keep the same layout.
 */
package app.billing;

import app.codec.io.NullableWriter;
import app.stream.api.ByteSinkWriter;
import codec2.IntegerSerializer;
import codec2.LongSerializer;
import codec2.StringSerializer;
import java.io.IOException;
import java.io.OutputStream;

class PriceSerializer extends NullableWriter
{

  public PriceSerializer()
  {
    super(LongSerializer.INSTANCE);
  }

  @Override
  protected void writeNonNull(final Object value, final ByteSinkWriter byteSink)
  {
    writeTo((Price) value, byteSink);
  }

  @Override
  protected void writeNonNull(final Object value, final OutputStream wire) throws IOException
  {
    writeTo((Price) value, wire);
  }

  protected void writeTo(final Price value, final OutputStream wire) throws IOException
  {
    if (value.displayText == null)
    {
      // The amount is scaled by one billion and rounded by adding 0.5 before the cast truncates,
      // so 1.99 gives 1989999999.99… plus 0.5, stored as 1990000000.
      LongSerializer.INSTANCE.encode((long) (value.amount * 1000000000 + 0.5), wire);
      IntegerSerializer.INSTANCE.encode(value.decimals, wire);
      StringSerializer.INSTANCE.encode(value.currency, wire);
    }
    else
    {
      // A display-text price still fills all three fields: a zero amount, a null decimals value,
      // and the text in the currency slot.
      LongSerializer.INSTANCE.encode(0L, wire);
      IntegerSerializer.INSTANCE.encode(null, wire);
      StringSerializer.INSTANCE.encode(value.displayText, wire);
    }
  }

  protected void writeTo(final Price value, final ByteSinkWriter byteSink)
  {
    if (value.displayText == null)
    {
      LongSerializer.INSTANCE.encode((long) (value.amount * 1000000000 + 0.5), byteSink);
      IntegerSerializer.INSTANCE.encode(value.decimals, byteSink);
      StringSerializer.INSTANCE.encode(value.currency, byteSink);
    }
    else
    {
      LongSerializer.INSTANCE.encode(0L, byteSink);
      IntegerSerializer.INSTANCE.encode(null, byteSink);
      StringSerializer.INSTANCE.encode(value.displayText, byteSink);
    }
  }

}
