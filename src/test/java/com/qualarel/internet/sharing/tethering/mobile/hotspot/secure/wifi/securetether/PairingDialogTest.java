package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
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

/** A browser's pairing request that the user refuses (TetheringServiceHandlerTest pairs one through the stats page). */
@RunWith(RobolectricTestRunner.class)
public class PairingDialogTest {
    final Application context = RuntimeEnvironment.getApplication();
    final List<Boolean> answers = new ArrayList<>();

    @Test
    public void cancelHandsBackARefusalAndCloses() {
        PairingDialog.show(context, 815, answers::add);
        PairingDialog activity = Robolectric.buildActivity(PairingDialog.class, Shadows.shadowOf(context).getNextStartedActivity()).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelPairing).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(List.of(false), answers);
    }
}
