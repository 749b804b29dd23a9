/*
 * Immutable store purchase record holding the order id, receipt data, payload and signature,
 * written out by ReceiptSerializer.
 */
package app.billing;

import app.text.TextUtils;
import codec.wire.Serializer;
import codec2.StringSerializer;

public class Receipt
{

  public static final Serializer serializer  = new ReceiptSerializer(StringSerializer.INSTANCE);

  public final String store;
  public final String orderId;
  public final String receipt;
  public final String payload;
  public final String signature;

  public Receipt(final String store, final String orderId, final String receipt, final String payload,
                 final String signature)
  {
    this.store = store;
    this.orderId = orderId;
    this.receipt = receipt;
    this.payload = payload;
    this.signature = signature;
  }

  @Override
  public String toString()
  {
    // With no signature, only the store, order id and receipt are shown, with the receipt
    // shortened by ellipsize to 20.
    if (signature == null)
    {
      return "InAppPurchaseReceipt [store=" + store + ", orderID=" + orderId + ", receipt=" +
             TextUtils.ellipsize(receipt, 20) + "]";
    }
    else if (payload == null)
    {
      // With a signature but no payload, the receipt is printed in full and the signature only by
      // its length.
      return "InAppPurchaseReceipt [store=" + store + ", orderID=" + orderId + ", receipt=" + receipt +
             ", signature=" + TextUtils.pluralize(signature.length(), " byte]", " bytes]");
    }
    else
    {
      // With both present, the receipt is shortened, and the payload and signature are shown only
      // by their lengths, never their content.
      return "InAppPurchaseReceipt [store=" + store + ", orderID=" + orderId + ", receipt=" +
             TextUtils.ellipsize(receipt, 20) + ", payload=" +
             TextUtils.pluralize(payload.length(), " byte, signature=", " bytes, signature=") +
             TextUtils.pluralize(signature.length(), " byte]", " bytes]");
    }
  }

}
