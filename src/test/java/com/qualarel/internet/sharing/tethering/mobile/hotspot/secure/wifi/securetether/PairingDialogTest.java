package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A browser's pairing request, as the service shows it: the code, then the user's answer. */
@RunWith(RobolectricTestRunner.class)
public class PairingDialogTest {
    final Application context = RuntimeEnvironment.getApplication();
    final List<Boolean> answers = new ArrayList<>();

    /** Shows the dialog as the service starts it and presses one of its buttons. */
    PairingDialog answer(int code, int button) {
        PairingDialog.show(context, code, answers::add);
        Intent started = Shadows.shadowOf(context).getNextStartedActivity();
        PairingDialog activity = Robolectric.buildActivity(PairingDialog.class, started).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(String.valueOf(code), ((TextView) dialog.findViewById(R.id.pairingCode)).getText().toString());
        dialog.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void theCodeIsShownAndTheAnswerHandedBack() {
        assertTrue(answer(4711, R.id.pairBrowser).isFinishing());
        answer(815, R.id.cancelPairing);
        assertEquals(List.of(true, false), answers);
    }
}
