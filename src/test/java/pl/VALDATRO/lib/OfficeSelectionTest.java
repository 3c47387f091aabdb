/*
 * Runs SelectOfficeActivity and SettingsActivity under Robolectric against the portal at address.
 * It covers filling the office spinner, choosing and changing an office, checking the access code,
 * the demo button and a typed address. Before opening a screen, tests store the address, office or
 * code it should find. They then wait for the asynchronous portal calls with waitFor or by
 * answering the dialog each call ends with.
 */
package pl.VALDATRO.lib;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.VALDATRO.lib.activity.MainActivity;
import pl.VALDATRO.lib.activity.SelectOfficeActivity;
import pl.VALDATRO.lib.activity.SettingsActivity;

public class OfficeSelectionTest extends PortalTestCase {

    private static final String DEBOWO = "Urząd Gminy Dębowo";

    private SelectOfficeActivity open() throws Exception {
        SelectOfficeActivity activity = Robolectric.buildActivity(SelectOfficeActivity.class).setup().get();
        // The screen asks for the offices twice; a task queued after both ends once both lists are in.
        boolean[] listed = {false};
        // AsyncTask.execute runs tasks one after another on a serial executor. So this empty
        // task's onPostExecute comes only after the screen's earlier tasks have finished.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                listed[0] = true;
            }
        }.execute();
        waitFor(() -> listed[0]);
        // Four items: an empty entry at position 0, then the offices the later tests use at
        // positions 1 to 3.
        assertEquals(4, spinner(activity).getCount());
        return activity;
    }

    private static Spinner spinner(SelectOfficeActivity activity) {
        return activity.findViewById(R.id.input_server_url);
    }

    private static String url(String path) {
        return "http://" + address + "/" + path;
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Chooses the office at the position and waits until the portal has confirmed it. */
    private static void choose(SelectOfficeActivity activity, int position, String caption) throws Exception {
        spinner(activity).setSelection(position);
        // The confirmation dialog only appears once the portal has answered, so waiting on it also
        // waits for the check.
        click(dialog("Wybrano urząd: " + caption), BUTTON_POSITIVE);
    }

    private static void saveCode(SelectOfficeActivity activity, String code) {
        activity.code.setText(code);
        activity.findViewById(R.id.SaveSettings).performClick();
    }

    @Test
    public void officesFillTheSpinnerAndTheStoredOneIsSelectedAgain() throws Exception {
        Spinner spinner = spinner(open());
        assertEquals("", spinner.getItemAtPosition(0).toString());
        assertEquals(DEBOWO, spinner.getItemAtPosition(1).toString());

        // With this office's address and caption stored, a freshly opened screen selects position
        // 2 again and enables the code field.
        PrefManager.setURL(context(), url("miasto-lipno"));
        PrefManager.setOffice(context(), "Urząd Miasta Lipno");
        SelectOfficeActivity activity = open();
        assertEquals(2, spinner(activity).getSelectedItemPosition());
        assertTrue(activity.code.isEnabled());
    }

    @Test
    public void choosingAPortalStoresRegistersAndConfirmsTheOffice() throws Exception {
        SelectOfficeActivity activity = open();
        // Choosing an office stores its address and caption, registers this install's uuid with
        // that office and closes the screen. A new MainActivity then asks for the code, because
        // none is stored.
        choose(activity, 1, DEBOWO);
        assertTrue(activity.isFinishing());
        assertTrue(activity.code.isEnabled());
        assertEquals(url("gmina-debowo"), PrefManager.getURL(context()));
        assertEquals(DEBOWO, PrefManager.getOffice(context()));
        assertTrue(portal.devices.get("gmina-debowo").contains(Application.getUUID(context())));
        assertEquals(MainActivity.htmlNoCode, shadowOf(main().getWebview()).getLastLoadData().data);
    }

    @Test
    public void officeWithoutPortalShowsTheErrorAndStoresNothing() throws Exception {
        SelectOfficeActivity activity = open();
        // Position 3 is an office whose address gives no portal answer. The error view shows, the
        // code stays disabled and nothing is stored.
        spinner(activity).setSelection(3);
        waitFor(() -> activity.findViewById(R.id.errorUrl).getVisibility() == View.VISIBLE);
        assertFalse(activity.code.isEnabled());
        assertNull(PrefManager.getURL(context()));
        assertNull(PrefManager.getOffice(context()));
    }

    @Test
    public void withoutConnectionChoosingAnOfficeLeavesTheScreenUsable() throws Exception {
        SelectOfficeActivity activity = open();
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, choosing an office only shows the toast. No dialog is left open and no address
        // is stored.
        shadowOf(cm).setActiveNetworkInfo(null);
        spinner(activity).setSelection(1);
        waitFor(() -> "Brak połączenia z internetem".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(PrefManager.getURL(context()));
    }

    @Test
    public void changingTheOfficeAsksFirst() throws Exception {
        choose(open(), 1, DEBOWO);
        SelectOfficeActivity activity = open();
        spinner(activity).setSelection(2);
        // Here the positive button keeps the current office: the selection goes back to position 1
        // and the stored address does not change.
        click(dialog("Czy chcesz zmienić urząd?"), BUTTON_POSITIVE);
        waitFor(() -> spinner(activity).getSelectedItemPosition() == 1);
        assertEquals(url("gmina-debowo"), PrefManager.getURL(context()));

        spinner(activity).setSelection(2);
        // The negative button goes on with the change, which ends in the usual confirmation for
        // the new office.
        click(dialog("Czy chcesz zmienić urząd?"), BUTTON_NEGATIVE);
        click(dialog("Wybrano urząd: Urząd Miasta Lipno"), BUTTON_POSITIVE);
        assertEquals(url("miasto-lipno"), PrefManager.getURL(context()));
        String uuid = Application.getUUID(context());
        assertTrue(portal.devices.get("miasto-lipno").contains(uuid));
        // The device is removed from the old office after it is added to the new one, so the
        // removal is awaited rather than asserted at once.
        waitFor(() -> !portal.devices.get("gmina-debowo").contains(uuid));
    }

    @Test
    public void accessCodeIsCheckedByThePortal() throws Exception {
        PrefManager.setURL(context(), url("gmina-debowo"));
        PrefManager.setOffice(context(), DEBOWO);
        SelectOfficeActivity activity = open();
        saveCode(activity, "9999");
        // After a wrong code, the positive button keeps the screen open to try again.
        click(dialog("Nieprawidłowy kod dostępu"), BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        saveCode(activity, "1234");
        // A correct code is stored and the screen closes. MainActivity then loads the office's
        // home with the uuid and code.
        click(dialog("Kod dostępu jest poprawny"), BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals("1234", PrefManager.getCode(context()));
        assertEquals(url("gmina-debowo/mobilehome/") + Application.getUUID(context()) + "/1234",
                shadowOf(main().getWebview()).getLastLoadedUrl());

        SelectOfficeActivity refused = open();
        saveCode(refused, "9999");
        // The negative button after a wrong code closes the screen, and the code stored before
        // stays.
        click(dialog("Nieprawidłowy kod dostępu"), BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());
        assertEquals("1234", PrefManager.getCode(context()));

        SelectOfficeActivity empty = open();
        // An empty code needs no dialog: the screen closes at once and stores the empty string.
        saveCode(empty, "");
        assertTrue(empty.isFinishing());
        assertEquals("", PrefManager.getCode(context()));
    }

    @Test
    public void demoButtonTurnsDemoModeOnAndOff() throws Exception {
        PrefManager.setURL(context(), url("gmina-debowo"));
        SelectOfficeActivity activity = open();
        // With an address stored, the demo button turns demo mode on and removes the address, so
        // MainActivity loads the demo home.
        activity.findViewById(R.id.demo_button).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(PrefManager.getDemo(context()));
        assertNull(PrefManager.getURL(context()));
        assertEquals("http://www.demo-portal.example/mobilehome/" + Application.getUUID(context()),
                shadowOf(main().getWebview()).getLastLoadedUrl());

        SelectOfficeActivity demo = open();
        // In demo mode the form is hidden. Pressing the button again turns demo off, opens a new
        // selection screen and closes this one.
        assertEquals(View.GONE, demo.findViewById(R.id.form).getVisibility());
        demo.findViewById(R.id.demo_button).performClick();
        assertFalse(PrefManager.getDemo(context()));
        assertEquals(SelectOfficeActivity.class.getName(), shadowOf(demo).getNextStartedActivity().getComponent().getClassName());
        assertTrue(demo.isFinishing());
    }

    @Test
    public void advancedSettingsCheckTheTypedAddress() throws Exception {
        SelectOfficeActivity select = open();
        select.findViewById(R.id.Advanced).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextInputLayout layout = activity.findViewById(R.id.input_layout_name);
        EditText server = activity.findViewById(R.id.input_server_url);
        // Typing an address starts a check. A path with no portal sets the layout error, leaves
        // the code disabled and stores nothing.
        server.setText(address + "/starostwo");
        waitFor(() -> "Nie prawidłowy adres".equals(String.valueOf(layout.getError())));
        assertFalse(activity.code.isEnabled());
        assertNull(PrefManager.getURL(context()));

        server.setText(address + "/gmina-debowo");
        waitFor(() -> PrefManager.getURL(context()) != null);
        assertEquals(address + "/gmina-debowo", PrefManager.getURL(context()));
        assertTrue(activity.code.isEnabled());
    }
}
