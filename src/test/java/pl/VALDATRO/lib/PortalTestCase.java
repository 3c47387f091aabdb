/*
 * Base class for Robolectric tests that talk to a local PortalServer. Once per test class it
 * starts the server, keeps its host and port in the static address, and sends GetOfficesTask's
 * office lookups to it; the server stops after the class's last test. The helpers drive the paused
 * main looper while polling a condition, find the showing alert dialog by its message text, and
 * click that dialog's buttons.
 */
package pl.VALDATRO.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import pl.VALDATRO.lib.getoffice.GetOfficesTask;
import portal.PortalServer;

/** Starts the stand-in portal, points the office directory at it, and waits for the app's tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestCase {

    protected static PortalServer portal;
    protected static String address;

    @BeforeClass
    public static void startPortal() throws Exception {
        portal = PortalServer.start(0);
        address = "localhost:" + portal.port();
        GetOfficesTask.directory = "http://" + address + "/";
    }

    @AfterClass
    public static void stopPortal() {
        portal.stop();
    }

    protected static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round advances the main looper 10 ms and sleeps 10 ms of real time so server and
        // background threads progress; after about 1000 rounds (10 s) the assert fails the test
        // instead of hanging.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for an alert dialog whose message holds the text, and gives it. */
    protected static AlertDialog dialog(String text) throws InterruptedException {
        // Only the latest dialog is checked, so a matching dialog covered by a newer one is not
        // found.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && message(ShadowDialog.getLatestDialog()).contains(text));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the main-looper work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
