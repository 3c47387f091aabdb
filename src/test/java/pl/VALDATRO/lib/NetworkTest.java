/*
 * Checks Network against the portal at address and checks what checkInternetConnection does
 * without a network.
 */
package pl.VALDATRO.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pl.VALDATRO.lib.validetecode.ValidateCodeResponse;

public class NetworkTest extends PortalTestCase {

    @Test
    public void addressesThatAreNoPortalGiveNoSuccess() {
        assertEquals("success", Network.callValidateURLTask(address + "/gmina-debowo", null, "u", null));
        // Each of these gives null: an empty address, a port with nothing answering, and a path
        // with no portal behind it.
        for (String url : new String[] {"", "localhost:1/gmina-debowo", "http://" + address + "/starostwo"}) {
            assertNull(url, Network.callValidateURLTask(url, null, "u", null));
        }
        ValidateCodeResponse.Verify verify = new ValidateCodeResponse.Verify();
        // A failed call gives a null response. Network.read then returns null, so parseResponse
        // marks the code invalid and falls back to the fixed no-answer message.
        verify.setResponse(Network.call("localhost:1", "method", "validate"));
        verify.parseResponse();
        assertFalse(verify.isValid);
        assertEquals("Brak odpowiedzi serwera", verify.message);
    }

    @Test
    public void withoutConnectionTheUserIsTold() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With showMessage false, the offline result comes back without any toast.
        assertFalse(Network.checkInternetConnection(context(), false));
        assertNull(ShadowToast.getLatestToast());
        assertFalse(Network.checkInternetConnection(context(), true));
        assertEquals("Brak połączenia z internetem", ShadowToast.getTextOfLatestToast());
    }
}
