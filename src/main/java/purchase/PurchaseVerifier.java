package purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.billing.BillingError;
import app.billing.Price;
import app.billing.Product;
import app.billing.Receipt;
import app.ipc.RemoteQuery;
import app.request.Request;
import app.request.RequestDispatcher;
import app.request.RequestHandler;
import app.request.ResponseHandler;
import app.system.ActivityResultListener;
import app.system.ResultListenerRegistry;
import resource.CurrencyUtil;

/**
 * The app's in-app products through Google Play's billing service (version 3): it lists the products and the
 * user's purchases, starts a purchase, and counts a purchase only when its signature verifies with the app's
 * licence key.
 */
public class PurchaseVerifier implements RequestDispatcher, ServiceConnection, ActivityResultListener {
    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    static final String SERVICE = "com.android.vending.billing.IInAppBillingService";
    /**
     * onResult only handles results carrying this request code.
     */
    static final int PURCHASE_REQUEST = 1001;
    // the store's response codes 0..8, as the app's errors
    static final BillingError[] ERRORS = {null, BillingError.USER_CANCELLED, BillingError.SERVICE_NOT_AVAILABLE,
            BillingError.SERVICE_NOT_AVAILABLE, BillingError.NOT_ALLOWED, BillingError.API_ERROR,
            BillingError.SERVER_ERROR, BillingError.PRODUCT_NOT_CONSUMABLE, BillingError.NOT_ALLOWED};

    private final Activity activity;
    private final String licenseKey;
    private final String payload;
    private final ArrayList<String> skus = new ArrayList<String>();
    private final List<Runnable> waiting = new ArrayList<Runnable>();
    private boolean connected;
    private RemoteQuery service;
    private ResponseHandler purchase;

    public PurchaseVerifier(Activity activity, String licenseKey, String payload, Iterable skus) {
        this.activity = activity;
        this.licenseKey = licenseKey;
        this.payload = payload;
        for (Object sku : skus) {
            this.skus.add((String) sku);
        }
        // Only an activity that is a ResultListenerRegistry passes purchase results back.
        if (activity instanceof ResultListenerRegistry) {
            ((ResultListenerRegistry) activity).onPeerChanged(this);
        }
        Intent bind = new Intent(BIND).setPackage("com.android.vending");
        // When binding is refused, calls are not queued; they run at once with no service and fail
        // as SERVICE_NOT_AVAILABLE.
        if (!activity.bindService(bind, this, Context.BIND_AUTO_CREATE)) {
            connected = true;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A binder without the billing interface leaves service null, so every call reports
        // SERVICE_NOT_AVAILABLE.
        Object local = binder == null ? null : binder.queryLocalInterface(SERVICE);
        if (local instanceof RemoteQuery) {
            service = (RemoteQuery) local;
        }
        connected = true;
        // Queued calls run in arrival order; they are now connected, so none is queued again.
        for (Runnable task : waiting) {
            task.run();
        }
        waiting.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // connected stays true, so later calls fail at once instead of waiting.
        service = null;
    }

    @Override
    public void dispatchWithFlag(final boolean flag, final RequestHandler handler) {
        // Until binding is answered the whole call is queued and replayed later.
        if (held(new Runnable() {
            public void run() {
                dispatchWithFlag(flag, handler);
            }
        })) {
            return;
        }
        Map<String, Product> products = new LinkedHashMap<String, Product>();
        BillingError error = BillingError.SERVICE_NOT_AVAILABLE;
        try {
            String name = activity.getPackageName();
            // A status of 0 means billing version 3 supports in-app products for this package.
            if (service != null && service.getStatus(3, name, "inapp") == 0) {
                Bundle ask = new Bundle();
                ask.putStringArrayList("ITEM_ID_LIST", skus);
                Bundle details = service.execute(3, name, "inapp", ask);
                // A response code outside 0..8 throws, which the catch reports as API_ERROR.
                error = ERRORS[details.getInt("RESPONSE_CODE")];
                if (error == null) {
                    for (String json : details.getStringArrayList("DETAILS_LIST")) {
                        JSONObject item = new JSONObject(json);
                        String currency = item.getString("price_currency_code");
                        // Micros to units: 1990000 micros gives a price of 1.99.
                        Price price = new Price(item.getLong("price_amount_micros") / 1e6,
                                CurrencyUtil.fractionDigits(currency), currency);
                        Product product = new Product(item.getString("productId"), price, item.getString("title"),
                                item.getString("description"));
                        products.put(product.sku, product);
                    }
                    Bundle owned = service.fetchBundle(3, name, "inapp", null);
                    error = ERRORS[owned.getInt("RESPONSE_CODE")];
                    List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // A failed purchase query stops the loop and its error is reported without
                    // products.
                    for (int i = 0; error == null && i < data.size(); i++) {
                        Receipt receipt = verify(data.get(i), signatures.get(i));
                        // A purchase whose signature fails gives a null receipt, matches no
                        // product and so is never marked owned.
                        Product product = products.get(receipt == null ? null : new JSONObject(receipt.receipt).getString("productId"));
                        if (product != null) {
                            product.owned = true;
                            product.receipt = receipt;
                        }
                    }
                }
            }
        } catch (Exception x) {
            error = BillingError.API_ERROR;
        }
        // On error the handler gets only the error, with no products and no onComplete.
        if (error != null) {
            handler.handleResponse(error);
            return;
        }
        for (Product product : products.values()) {
            handler.handleRequest(product);
        }
        handler.onComplete();
    }

    @Override
    public void dispatch(final Request request, final ResponseHandler handler) {
        if (held(new Runnable() {
            public void run() {
                dispatch(request, handler);
            }
        })) {
            return;
        }
        BillingError error = BillingError.SERVICE_NOT_AVAILABLE;
        try {
            if (service != null) {
                Bundle buy = service.fetchBundleWithExtras(3, activity.getPackageName(), request.sku, "inapp", payload);
                error = ERRORS[buy.getInt("RESPONSE_CODE")];
                if (error == null) {
                    // Kept before the purchase screen starts so onResult can answer it; only one
                    // purchase is tracked at a time.
                    purchase = handler;
                    PendingIntent intent = buy.getParcelable("BUY_INTENT");
                    activity.startIntentSenderForResult(intent.getIntentSender(), PURCHASE_REQUEST, new Intent(), 0, 0, 0);
                }
            }
        } catch (Exception x) {
            error = BillingError.API_ERROR;
        }
        // Any failure clears the pending purchase and reports only to this handler.
        if (error != null) {
            purchase = null;
            handler.onFailure(error);
        }
    }

    @Override
    public boolean onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST || purchase == null) {
            return false;
        }
        ResponseHandler handler = purchase;
        purchase = null;
        // No result data counts as code 6 (SERVER_ERROR); a missing code counts as 0, which is
        // success.
        int code = data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
        // Cancelling wins over any code the store sent.
        if (resultCode == Activity.RESULT_CANCELED) {
            handler.onFailure(BillingError.USER_CANCELLED);
        } else if (ERRORS[code] != null) {
            handler.onFailure(ERRORS[code]);
        } else {
            Receipt receipt = verify(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            if (receipt == null) {
                // A purchase whose signature does not verify is reported as FRAUDULENT and never
                // succeeds.
                handler.onFailure(BillingError.FRAUDULENT);
            } else {
                handler.onSuccess(receipt);
            }
        }
        return true;
    }

    /** Holds the task until the billing service has answered the binding; true if it was held. */
    private boolean held(Runnable task) {
        if (!connected) {
            waiting.add(task);
        }
        return !connected;
    }

    /** The purchase's receipt if the licence key verifies its signature (SHA1 with RSA), else null. */
    Receipt verify(String data, String signature) {
        try {
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(licenseKey, Base64.DEFAULT))));
            check.update(data.getBytes("UTF-8"));
            if (check.verify(Base64.decode(signature, Base64.DEFAULT))) {
                // A purchase with no orderId gets an empty order id.
                return new Receipt("GooglePlay", new JSONObject(data).optString("orderId"), data, payload, signature);
            }
        } catch (Exception x) {
            // a key or signature that does not decode verifies nothing
        }
        return null;
    }
}
