package app.billing;

import app.text.TextUtils;
import codec.wire.Serializer;

/**
 * Holds either a numeric amount with currency and decimals, or only display text; a null
 * displayText marks the numeric form.
 */
public class Price
{

  public static final Serializer serializer = new PriceSerializer();

  public final double amount;
  public final int    decimals;
  public final String currency;
  public final String displayText;

  /**
   * A price object can represent a money amount using currency and decimals or using displayable string representation
   *
   * @param amount
   * @param decimals
   * @param currency
   */
  public Price(final double amount, final int decimals, final String currency)
  {
    this.amount = amount;
    this.decimals = decimals;
    this.currency = currency;
    this.displayText = null;
  }

  /**
   * A price object can represent a money amount using currency and decimals or using displayable string representation
   *
   * @param displayText
   */
  public Price(final String displayText)
  {
    // Display-only form: numeric fields are zero and currency is null.
    this.amount = 0;
    this.decimals = 0;
    this.currency = null;
    this.displayText = displayText;
  }

  @Override
  public String toString()
  {
    // The numeric form prints the currency, a space, then the amount formatted to decimals places.
    if (displayText == null)
      return currency + " " + TextUtils.formatDecimal(amount, decimals);
    else
      return displayText;
  }

}
