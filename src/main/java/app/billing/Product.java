/*
 * A purchasable item: a Request keyed by its SKU that also carries the price, title and
 * description, written out by ProductSerializer.
 */
package app.billing;

import app.request.Request;
import codec.wire.Serializer;
import codec2.StringSerializer;

public class Product extends Request
{

  public static final Serializer         serializer  = new ProductSerializer(StringSerializer.INSTANCE);

  public final String title;
  public final String description;
  public final Price  price;

  public Product(final String sku, Price price, String title, String description)
  {
    // A new product starts not owned and with no receipt; these inherited fields are public and
    // mutable.
    super(sku, false, null);

    this.price = price;
    this.title = title;
    this.description = description;
  }

  @Override
  public String toString()
  {
    return "InAppPurchaseProduct [sku=" + sku + ", price=" + price + ", title=" + title + ", description=" +
           description + ", owned=" + owned + ", receipt=" + receipt + "]";
  }

}
