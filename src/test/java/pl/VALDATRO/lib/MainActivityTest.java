/*
 * Drives MainActivity under Robolectric and checks what its WebView loads for each stored state.
 * It covers the bottom menu, the return from settings, losing and regaining the connection, SSL
 * errors, downloads, the back key and the answer to a code check. Each test writes the preferences
 * before starting the activity, because the activity reads them as it starts. The only exception
 * is the code-answer test, which configures the app afterwards on purpose.
 */
package pl.VALDATRO.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

import pl.VALDATRO.lib.activity.MainActivity;
import pl.VALDATRO.lib.activity.SelectOfficeActivity;

public class MainActivityTest extends PortalTestCase {

    private MainActivity start(Intent intent) {
        // setup takes the activity through create, start and resume, so its first page load has
        // already happened when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(MainActivity activity) {
        // The shadow records loadUrl and loadData calls instead of rendering, so tests read the
        // last URL or HTML from it.
        return shadowOf(activity.getWebview());
    }

    private static void configure(String url, String code) {
        PrefManager.setURL(context(), url);
        PrefManager.setCode(context(), code);
    }

    private static String uuid() {
        // The first call creates and stores the id, so later calls in the same test return the id
        // that the activity put in its URLs.
        return Application.getUUID(context());
    }

    @Test
    public void firstStartOpensOfficeSelectionOverTheDemo() {
        // Nothing is stored, so the state is Demo. The demo home loads, and the office selection
        // is started on top of it.
        MainActivity activity = start(null);
        assertEquals(SelectOfficeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The demo URL has no code segment after the uuid.
        assertEquals("http://www.demo-portal.example/mobilehome/" + uuid(), web(activity).getLastLoadedUrl());
    }

    @Test
    public void configuredStartLoadsTheHomeWithTheCode() {
        configure("portal.example", "1234");
        MainActivity activity = start(null);
        assertEquals("http://portal.example/mobilehome/" + uuid() + "/1234", web(activity).getLastLoadedUrl());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void addressWithoutCodeAsksForTheCode() {
        // A whitespace-only code counts as empty, because PrefManager.isEmpty trims it. The state
        // is WaitingForCode, and htmlNoCode is loaded as data rather than as a URL.
        configure("http://portal.example", " ");
        assertEquals(MainActivity.htmlNoCode, web(start(null)).getLastLoadData().data);
    }

    @Test
    public void urlExtraLoadsThatPageOfThePortal() {
        configure("http://portal.example", "1234");
        // The extra's path takes the place of /mobilehome. The uuid and code are still appended
        // after it.
        MainActivity activity = start(new Intent(context(), MainActivity.class).putExtra("url", "/mobilenews/7"));
        assertEquals("http://portal.example/mobilenews/7/" + uuid() + "/1234", web(activity).getLastLoadedUrl());
    }

    @Test
    public void menuLoadsPortalPagesAndOpensSettings() {
        configure("http://portal.example", "1234");
        MainActivity activity = start(null);
        // The PopupMenu only supplies a Menu to inflate bottom_menu into, so the test gets real
        // MenuItems to pass to onMenuItemClick.
        Menu menu = new PopupMenu(activity, activity.getWebview()).getMenu();
        activity.getMenuInflater().inflate(R.menu.bottom_menu, menu);
        // Pages are listed by menu position. A null marks position 3, which this loop leaves out;
        // settings is checked below by its id.
        String[] pages = {"mobilehome", "mobilecategory", "mobilebookmarks", null, "help"};
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] != null) {
                assertTrue(activity.onMenuItemClick(menu.getItem(i)));
                assertEquals("http://portal.example/" + pages[i] + "/" + uuid() + "/1234", web(activity).getLastLoadedUrl());
            }
        }
        assertTrue(activity.onMenuItemClick(menu.findItem(R.id.menu_settings)));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectOfficeActivity.class.getName(), settings.getComponent().getClassName());

        // The code is cleared before the result is delivered. The htmlNoCode page then shows that
        // the activity reads its state again from the preferences when settings returns.
        PrefManager.setCode(context(), null);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(MainActivity.htmlNoCode, web(activity).getLastLoadData().data);
    }

    @Test
    public void withoutConnectionTheRefreshPanelShowsUntilItLoads() {
        configure("http://portal.example", "1234");
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real NetworkInfo is kept so the connection can be restored later. A null active
        // network makes checkInternetConnection return false.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = start(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refresh_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.WebViewPanel).getVisibility());
        // While offline, no URL is loaded at all.
        assertEquals(null, web(activity).getLastLoadedUrl());

        shadowOf(cm).setActiveNetworkInfo(network);
        activity.findViewById(R.id.refresh_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.refresh_panel).getVisibility());
        assertEquals("http://portal.example/mobilehome/" + uuid() + "/1234", web(activity).getLastLoadedUrl());

        // An error on a subresource leaves the panel hidden. Only an error on the main frame, two
        // lines below, brings the refresh panel back.
        web(activity).getWebViewClient().onReceivedError(activity.getWebview(), request(false), null);
        assertEquals(View.GONE, activity.findViewById(R.id.refresh_panel).getVisibility());
        web(activity).getWebViewClient().onReceivedError(activity.getWebview(), request(true), null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refresh_panel).getVisibility());
    }

    /** A request of the page itself, or of one of its images or scripts. */
    private static WebResourceRequest request(boolean mainFrame) {
        // Every method of the proxy returns mainFrame, so it only suits boolean calls such as
        // isForMainFrame. Any other call on it would fail.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void sslErrorNeverLoadsThePage() throws Exception {
        configure("http://portal.example", "1234");
        // Both dialog buttons are tried, each on a fresh activity. In every case the handler is
        // cancelled and never told to proceed. Only the negative button also finishes the
        // activity.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            MainActivity activity = start(null);
            // answer[0] records proceed and answer[1] records cancel. An array is used because the
            // anonymous handler can only capture effectively final locals.
            final boolean[] answer = new boolean[2];
            SslErrorHandler handler = new SslErrorHandler() {
                @Override
                public void proceed() {
                    answer[0] = true;
                }

                @Override
                public void cancel() {
                    answer[1] = true;
                }
            };
            web(activity).getWebViewClient().onReceivedSslError(activity.getWebview(), handler, null);
            click(dialog("Czy chcesz kontynuować?"), button);
            assertFalse(answer[0]);
            assertTrue(answer[1]);
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE, activity.isFinishing());
        }
    }

    @Test
    public void downloadOpensTheFileAddress() {
        MainActivity activity = start(null);
        // Nothing is configured, so the start opened the office selection. This call takes that
        // intent away, so the next one read is the download's.
        shadowOf(activity).getNextStartedActivity();
        web(activity).getDownloadListener().onDownloadStart("http://portal.example/plik.pdf", "", "", "application/pdf", 10);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://portal.example/plik.pdf", view.getDataString());
    }

    @Test
    public void backGoesBackThenAsksToClose() throws Exception {
        configure("http://portal.example", "1234");
        MainActivity activity = start(null);
        WebView webView = activity.getWebview();
        // Two history entries make the first back press call goBack once instead of asking to
        // close.
        shadowOf(webView).pushEntryToHistory("http://portal.example/mobilehome");
        shadowOf(webView).pushEntryToHistory("http://portal.example/help");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The second press shows the close question, and its negative button finishes the
        // activity.
        click(dialog("Czy chcesz zamknąć aplikację?"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void codeAnswerShowsThePortalMessageAndWorksTheStateOut() throws Exception {
        // The activity starts unconfigured, and only then are an address and code stored. The page
        // loaded after the answer therefore comes from the state being worked out again inside
        // WSResult.
        MainActivity activity = start(null);
        configure("http://portal.example", "1234");
        // The answer has the shape ValidateURLResponse reads: a root ICI_WebService_IciRest, then
        // info, then response and status. Even with status "error", the response text is shown and
        // the configured home with the code loads.
        activity.WSResult("<ICI_WebService_IciRest><info><response>Kod nieaktywny</response><status>error</status></info></ICI_WebService_IciRest>");
        dialog("Kod nieaktywny");
        assertEquals("http://portal.example/mobilehome/" + uuid() + "/1234", web(activity).getLastLoadedUrl());
        activity.WSResult("<ICI_WebService_IciRest><info><response>Kod poprawny</response><status>success</status></info></ICI_WebService_IciRest>");
        dialog("Kod poprawny");
    }
}
