/*
 * Stand-in for Google Play's in-app billing service (version 3), a host service that can't be had here.
 * It answers as a store where nothing is paid: it lists the products a caller added, reports the purchases a
 * caller added (nothing else counts as bought), and refuses every new purchase as unavailable.
 */
package play;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.ipc.RemoteQuery;

public class PlayBillingService extends Binder implements RemoteQuery {
    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;

    private final ArrayList<String> products = new ArrayList<String>();
    private final ArrayList<String> purchases = new ArrayList<String>();
    private final ArrayList<String> signatures = new ArrayList<String>();

    public PlayBillingService() {
        attachInterface(this, "com.android.vending.billing.IInAppBillingService");
    }

    /** Lists a product in the store, priced in micros of its currency. */
    public void addProduct(String sku, String title, String description, long priceMicros, String currency)
            throws JSONException {
        products.add(new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                .put("description", description).put("price_amount_micros", priceMicros)
                .put("price_currency_code", currency).toString());
    }

    /** Records a purchase of the product as the store reports it: its data and its signature. */
    public void addPurchase(String sku, String orderId, String signature) throws JSONException {
        purchases.add(new JSONObject().put("productId", sku).put("orderId", orderId).toString());
        signatures.add(signature);
    }

    @Override
    public int getStatus(int version, String name, String type) {
        return version == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle execute(int version, String name, String type, Bundle extras) {
        ArrayList<String> asked = extras.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<String>();
        for (String product : products) {
            try {
                if (asked.contains(new JSONObject(product).getString("productId"))) {
                    details.add(product);
                }
            } catch (JSONException x) {
                throw new IllegalStateException(x);
            }
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle fetchBundle(int version, String name, String type, String token) {
        Bundle answer = answer(OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchases));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
        return answer;
    }

    /** A purchase: this store takes no payment. */
    @Override
    public Bundle fetchBundleWithExtras(int version, String name, String key, String type, String extra) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public int checkAccess(int version, String name, String token) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    private static Bundle answer(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
