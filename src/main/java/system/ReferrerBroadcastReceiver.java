/*
 * Handles the install referrer broadcast: it URL-decodes the "referrer" extra and stores it in the
 * default shared preferences. onReferrer is called only when the decoded value differs from the
 * stored one, so repeated broadcasts with the same referrer are reported once. Subclasses override
 * onReferrer; the default does nothing.
 */
package system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.text.TextUtils;

public abstract class ReferrerBroadcastReceiver extends BroadcastReceiver {
    
    protected ReferrerBroadcastReceiver(){}
    
    @Override
    public final void onReceive( Context context, Intent intent ) {
        String referrer = intent.getStringExtra( "referrer" );
        if ( referrer != null ) {
            referrer = TextUtils.urlDecode( referrer );
            SharedPreferences state = PreferenceManager.getDefaultSharedPreferences( context.getApplicationContext() );
            if ( state != null && !referrer.equals( state.getString( KEY_INSTALL_REFERRER, null ) ) ) {
                // commit writes the value synchronously before onReferrer runs, so the new value
                // is already stored even if onReferrer throws.
                state.edit().putString( KEY_INSTALL_REFERRER, referrer ).commit();
                onReferrer( context, referrer );
            }
        }
    }
    
    protected void onReferrer( Context context, String referrer ) {
        
    }
    
    private static final String KEY_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
}
