/*
 * Robolectric tests of ConnectIQService with a ConnectMobileStub installed and without one. With
 * the stub, two start commands give a single app registration. A message from the watch app gets a
 * reply carrying the current epoch seconds, and sendToApp and checkApp act on the stub's inbox and
 * installed apps. Without the stub, the service logs an SDK error and keeps running. On destroy it
 * broadcasts a reactivation intent that ServiceReceiver takes, and MainActivity starts the
 * service.
 */
package org.ralverex.connectiq.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralverex.connectiq.MainActivity;
import org.ralverex.connectiq.stubs.ConnectMobileStub;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConnectIQServiceTest {

    /**
     * The only app id the service is expected to register with the stub.
     */
    private static final String APP_1 = "YOUR_CONNECTIQ_APP_ID_1";

    /**
     * Drains the main looper and sleeps 10 ms for up to 500 rounds, then fails the test if the
     * condition still does not hold.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void serviceTalksToTheWatchThroughConnectMobile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectMobileStub gcm = ConnectMobileStub.install(app);
        // started by the app and again after a reboot: one connection, one answer a message
        ServiceController<ConnectIQService> controller =
                Robolectric.buildService(ConnectIQService.class).create().startCommand(0, 1).startCommand(0, 2);
        ConnectIQService service = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Two start commands must still register APP_1 exactly once.
        assertEquals(List.of(APP_1), gcm.registeredApps);

        gcm.watchAppSends(APP_1, "hi");
        waitFor(() -> !gcm.inbox.isEmpty());
        // The reply's first character is dropped and the rest parsed as epoch seconds, which must
        // be within five seconds of now.
        long seconds = Long.parseLong(((String) gcm.inbox.get(0)).substring(1));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 5);

        service.sendToApp(APP_1, "hello");
        waitFor(() -> gcm.inbox.contains("hello"));
        // The inbox must hold only the reply and "hello".
        assertEquals(2, gcm.inbox.size());

        ConnectAppHandler handler = service.mApps.get(0);
        service.checkApp(APP_1);
        shadowOf(Looper.getMainLooper()).idle();
        // Before APP_1 is listed as installed, the checked device counts as one without the app.
        assertEquals(0, handler.devicesWithApp);
        assertEquals(1, handler.devicesWithoutApp);
        gcm.installedApps.put(APP_1, 3);
        service.checkApp(APP_1);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the stub lists APP_1, the same check counts the device as having the app.
        assertEquals(1, handler.devicesWithApp);
        assertEquals(0, handler.devicesWithoutApp);
        controller.destroy();
    }

    @Test
    public void withoutConnectMobileTheServiceRunsAndAsksToBeReactivatedOnDestroy() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ConnectIQService> controller =
                Robolectric.buildService(ConnectIQService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Without the stub installed, the service must log this SDK error under the tag "TAG"
        // rather than fail.
        assertTrue(ShadowLog.getLogsForTag("TAG").stream().anyMatch(log -> log.msg.equals("Sdk error GCM_NOT_INSTALLED")));

        controller.destroy();
        // The last broadcast sent, which destroy triggered.
        Intent reactivate = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("org.ralverex.connectiq.ReactivateService", reactivate.getAction());
        // The manifest must route the reactivation action to ServiceReceiver.
        assertEquals(ServiceReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(reactivate, 0).get(0).activityInfo.name);

        Robolectric.buildActivity(MainActivity.class).setup();
        // Creating MainActivity must start ConnectIQService again.
        assertEquals(ConnectIQService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
