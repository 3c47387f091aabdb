/*
 * Tests the report menu item of MainActivity against the local portal. report() sets the server
 * address on the settings screen, stores the code "1234", builds MainActivity and fires the menu
 * item. The portal path picks the case: one portal leads to ReportActivity loading its
 * mobilereport page, the other to an inactive-feature dialog and no new activity.
 */
package pl.VALDATRO.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.VALDATRO.lib.activity.MainActivity;
import pl.VALDATRO.lib.activity.ReportActivity;
import pl.VALDATRO.lib.activity.SettingsActivity;

public class ReportTest extends PortalTestCase {

    /** Checks the office's address in the advanced settings, stores a code and presses Zgłoś. */
    private static MainActivity report(String path) throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.input_server_url)).setText(address + "/" + path);
        // The URL is not stored as soon as the text is set; waiting until getURL is non-null keeps
        // MainActivity from being built before it is.
        waitFor(() -> PrefManager.getURL(context()) != null);
        PrefManager.setCode(context(), "1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The inflated menu supplies a real menu_report item, so onMenuItemClick runs as on a tap.
        android.support.v7.widget.PopupMenu popup = new android.support.v7.widget.PopupMenu(main, main.getWebview());
        popup.inflate(R.menu.bottom_menu);
        main.onMenuItemClick(popup.getMenu().findItem(R.id.menu_report));
        return main;
    }

    @Test
    public void reportOpensThePortalsReportPage() throws Exception {
        // Robolectric records but does not launch the started activity, so the test builds
        // ReportActivity from that intent itself.
        Intent intent = shadowOf(report("gmina-debowo")).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://" + address + "/gmina-debowo/mobilereport/" + Application.getUUID(context()) + "/1234",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void reportSwitchedOffByThePortalIsInactive() throws Exception {
        MainActivity main = report("miasto-lipno");
        dialog("Funkcjonalność jest nieaktywna");
        // Null means the inactive portal started no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
