package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import android.app.Application;
import android.content.Intent;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.client.StartClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Starts the host app as the manifest declares it and prints its screen: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        host();
        StartClient.print(Robolectric.buildActivity(Main.class).setup().get());
    }

    /** Does what Android does for Main's binding: creates TetheringService and hands Main its binder. */
    public static TetheringService host() {
        Application app = RuntimeEnvironment.getApplication();
        TetheringService service = Robolectric.buildService(TetheringService.class).create().get();
        Intent bind = new Intent(app, TetheringService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        return service;
    }
}
