/*
 * Base request with a fixed SKU, a mutable ownership flag and a mutable receipt.
 */
package app.request;

/**
 * Base class for all requests
 *
 */
public class Request
{

  public final String sku;
  public boolean      owned;
  public Object       receipt;

  public Request(String sku, boolean owned, Object receipt)
  {
    this.sku = sku;
    this.owned = owned;
    this.receipt = receipt;
  }

}
