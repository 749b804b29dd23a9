package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.client;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the companion client as the manifest declares it and prints its screen: mvn -q test -Dtest=StartClient */
@RunWith(RobolectricTestRunner.class)
public class StartClient {

    @Test
    public void start() {
        print(Robolectric.buildActivity(Main.class).setup().get());
    }

    public static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks depth first, in child order, so the output follows the layout top to bottom.
     */
    private static void print(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews too. Only views with non-empty text are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
